/*
 * Presenter for an address field that is filled by choosing from a list form. A click pushes the
 * list form through the application's form manager, asking for a SELECT_ADDRESS_FROM_LIST result,
 * and setValue stores a copy of the value and shows its text in the view.
 */
package com.solrafen.norranex.ui.view;

import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;

public class AddressInputPresenter extends BaseListPresenter<SAddressInputValue> {

    private SAddressInputView view;

    private SAddressInputValue value;

    public AddressInputPresenter(AbstractListInput control) {
        super(control);
    }

    /**
     * Call this before setValue, which writes to the view without a null check.
     */
    public void setView(SAddressInputView view) {
        this.view = view;
    }

    public void listInputClick() {
        showList();
    }

    public void setValue(SAddressInputValue value) {
        this.value = value.clone(controlId);

        view.setText(value.getTextValue());
    }

    public SAddressInputValue getValue() {
        return value;
    }

    private void showList() {
        SFormValue formValue = new SFormValue(listControlId);
        Bundle arguments = new Bundle();
        arguments.putString("table_id", controlId); // controlId is parent's TABLE_ID
        NorranexApplication.getFormManager().pushFormForResult(formValue, FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST, arguments);
    }

}
