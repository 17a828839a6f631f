/*
 * Opens the add or update form for an item of an advanced control. Both paths tag the given item
 * with the control's data source id and parent item. They wrap it in an SFormValue keyed by the
 * matching form control id and set mode 1 for add or 2 for edit. The form is then pushed through
 * the application's form manager.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.values.SFormValue;

public class DefaultItemEditView implements ItemEditView {
    private AdvancedControl control;

    public DefaultItemEditView(AdvancedControl control) {
        this.control = control;
    }

    @Override
    public void add(DatasourceItem datasourceItem, DatasourceItem parentItem) {
        SFormValue formValue = createFormValue(datasourceItem, parentItem, control.getAddFormControlId());
        // add mode
        formValue.setMode(1);
        show(formValue);
    }

    @Override
    public void edit(DatasourceItem datasourceItem, DatasourceItem parentItem) {
        SFormValue formValue = createFormValue(datasourceItem, parentItem, control.getUpdateFormControlId());
        // edit mode
        formValue.setMode(2);
        show(formValue);
    }

    private void show(SFormValue formValue) {
        Bundle bundle = new Bundle();
        // Passes the id of the advanced control that opened the form along with it.
        bundle.putString("parentControlId", control.getControlId());

        NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT, bundle);
    }

    private SFormValue createFormValue(DatasourceItem datasourceItem, DatasourceItem parentItem, String addFormControlId) {
        // Changes the caller's item itself, so the caller's object also carries the data source id
        // and parent afterwards.
        datasourceItem.setDataSourceId(control.getDataSourceId());
        datasourceItem.setParentItem(parentItem);

        SFormValue formValue = new SFormValue(addFormControlId);
        formValue.setDatasourceItem(datasourceItem);
        return formValue;
    }

}
