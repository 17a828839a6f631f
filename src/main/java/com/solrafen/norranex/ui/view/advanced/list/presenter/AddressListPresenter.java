/*
 * Turns a tapped address row into a form result. After the base click handling, it copies the
 * row's Line1, Line2, City, State, Country and Zip raw values into an address value, then pops the
 * current form with that value.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SFormValue;

public class AddressListPresenter extends AdvancedListPresenterImpl {

    public AddressListPresenter(AdvancedControl control, DatasourceItem parentDatasourceItem, DataSourceDataProvider dataProvider, DataLoader loader, NewNorranexRequestor requestor) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor);
    }

    @Override
    public void onItemClick(int position) {
        // The base handling runs first, before the address is built and the form is popped.
        super.onItemClick(position);
        DatasourceItem item = getDataProvider().getItem(position);
        String controlId = getControl().getControlId();

        // The address value gets the control id plus "_list", so "shipTo" becomes "shipTo_list",
        // while the wrapping form value keeps the bare id.
        SAddressInputValue addressValue = new SAddressInputValue(controlId + "_list");
        SAddressInputValue.Address address = new SAddressInputValue.Address();
        // Each raw value is cast to String, so a value of any other type here throws
        // ClassCastException.
        address.setline1((String) item.getRawValues().get("Line1"))
                .setline2((String) item.getRawValues().get("Line2"))
                .setCity((String) item.getRawValues().get("City"))
                .setState((String) item.getRawValues().get("State"))
                .setCountry((String) item.getRawValues().get("Country"))
                .setZip((String) item.getRawValues().get("Zip"));
        addressValue.setAddress(address);

        SFormValue resultValue = new SFormValue(controlId);
        resultValue.addControlValue(addressValue);
        NorranexApplication.getFormManager().popForm(resultValue, true);
    }
}
