/*
 * Handles adding a row to a table input. It first searches every configured control for a wrapper
 * whose only child is a TableSelectionControl bound to this table. If one exists and forbids
 * creating new rows, it opens that selection through TableSelectionClick. Otherwise it builds a
 * child form value for the table, parented to the current form and carrying a datasource item. It
 * pushes that value to the form manager for a result, with the ENTER_TABLE_ADD_FORM action and the
 * table id as an argument.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.STableInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class TableInputAddClick implements Executor {

    private final Context context;
    private final STableInputView view;
    private final TableInput tableInput;
    private final SFormValue formValue;

    public TableInputAddClick(Context context, STableInputView view, TableInput tableInput, SFormValue formValue) {
        this.context = context;
        this.view = view;
        this.tableInput = tableInput;
        this.formValue = formValue;
    }

    private String getControlId() {
        return tableInput.getControlId();
    }


    @Override
    public void execute() {
        Utils.hideKeyboard(context, view);
        String enterFormWrapperControlId = null;
        boolean viewTableSelection = false;
        enterFormWrapperControlId = checkTableSelection();
        // A found wrapper that allows new rows does not divert to selection; the plain add form
        // opens instead.
        if (StringUtils.isNotBlank(enterFormWrapperControlId)) {
            TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(NorranexApplication.getConfig().getControlById(enterFormWrapperControlId));
            if (!tableSelectionControl.isAllowCreateNewRows()) {
                viewTableSelection = true;
            }
        }
        if (viewTableSelection) {
            new TableSelectionClick(enterFormWrapperControlId, formValue).execute();
        } else {
            SFormValue tableFormValue = new SFormValue(getControlId());
            tableFormValue.setParentValue(formValue);
            DatasourceItem tableFormItem;
            // A valid item on the current form is reused through a parent wrapper, otherwise the
            // row starts from an empty item; in both cases its data source is then overridden with
            // the table's own.
            if (formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem())) {
                tableFormItem = formValue.getDatasourceItem().createParentWrapper();
            } else {
                tableFormItem = DatasourceItem.createEmpty();
            }
            tableFormItem.setDataSourceId(tableInput.getDataSourceId());
            tableFormValue.setDatasourceItem(tableFormItem);
            Bundle arguments = new Bundle();
            // The table id goes in under "table_id" in the arguments bundle passed with the pushed
            // form.
            arguments.putString("table_id", getControlId());
            NorranexApplication.getFormManager()
                    .pushFormForResult(tableFormValue, FormManager.NavigationAction.ENTER_TABLE_ADD_FORM, arguments);
        }
    }

    private String checkTableSelection() {
        String tableSelectionControlId = null;
        String controlId = getControlId();
        Collection<Control> list = NorranexApplication.getConfig().getControlMap().values();
        // Entries that are null, have no child list, or have other than exactly one child are
        // skipped; the first match in map iteration order wins, so with two wrappers for the same
        // table only one is ever used.
        for (Control button : list) {
            if (button == null || button.getControls() == null || button.getControls().size() != 1) {
                continue;
            }
            if (button.getControls().get(0) instanceof TableSelectionControl) {
                TableSelectionControl control = (TableSelectionControl) button.getControls().get(0);
                if (controlId.equals(control.getTableInputId())) {
                    tableSelectionControlId = button.getControlId();
                    break;
                }
            }
        }
        // Null when no wrapper matches, which the isNotBlank check in execute treats as having no
        // selection.
        return tableSelectionControlId;
    }


}
