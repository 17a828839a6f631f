/*
 * Opens the table selection screen for a wrapper control. It builds a new form value for the
 * wrapper with a datasource item derived from the current form. Unless the selection mode is
 * DATA_MAPPING, it pre-fills that value with the rows of the linked table input that are already
 * marked as selected. The value is then pushed to the form manager for a result with
 * ENTER_TABLE_SELECTION. Exceptions are logged and swallowed, so a failure before the push opens
 * nothing.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.STableSelectionValue;

import java.util.List;

public class TableSelectionClick implements Executor {

    private static final String TAG = TableSelectionClick.class.getSimpleName();

    private String controlId;
    private SFormValue formValue;

    public TableSelectionClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        SFormValue value = new SFormValue(controlId);
        // With a null formValue the method does nothing at all.
        if (formValue != null) {
            value.setDatasourceItem(formValue.getDatasourceItem() != null && DatasourceItem.isItemValid(formValue.getDatasourceItem()) ? formValue.getDatasourceItem().createParentWrapper() : DatasourceItem.createEmpty());
            try {
                Control button = NorranexApplication.getConfig().getControlById(controlId);
                if (TableSelectionControl.isTableSelectionControl(button)) {
                    TableSelectionControl tableSelectionControl = TableSelectionControl.getTableSelectionControl(button);
                    if (tableSelectionControl.getSelectionMode() != TableSelectionControl.SelectionMode.DATA_MAPPING) {
                        // A value of another type makes this cast throw, and the catch below only
                        // logs it.
                        STableInputValue tableValue = (STableInputValue) formValue.getValueByControlId(tableSelectionControl.getTableInputId(), true);
                        if (tableValue != null) {
                            List<Integer> checkedHashCodes = tableValue.getTableSelectionHashCodes();
                            List<SFormValue> rows = tableValue.getRows();

                            // saving hash codes of selected rows
                            STableSelectionValue tableSelectionValue = new STableSelectionValue(tableSelectionControl.getControlId());
                            // checkedHashCodes is index-aligned with rows: a non-null entry at i
                            // marks row i as selected. For example, [null, 17, null] adds only
                            // rows.get(1) with hash code 17, after reparenting it to the current
                            // form.
                            for (int i = 0; i < checkedHashCodes.size(); i++) {
                                if (checkedHashCodes.get(i) != null) {
                                    SFormValue newRow = rows.get(i);
                                    newRow.setParentValue(formValue);
                                    tableSelectionValue.add(newRow, checkedHashCodes.get(i));
                                }
                            }

                            value.addControlValue(tableSelectionValue);
                        }
                    }

                    // The form is pushed even when no table value was found or the mode is
                    // DATA_MAPPING, just without preselected rows.
                    NorranexApplication.getFormManager()
                            .pushFormForResult(value, FormManager.NavigationAction.ENTER_TABLE_SELECTION);
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
