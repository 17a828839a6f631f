/*
 * Recomputes formula-driven values in every row of a table input. Each pass builds one manager
 * from the table's controls and points it at each row in turn. The manager's listener is replaced
 * for every row, so its callbacks write into the row being processed. fullRecalculateTableRows
 * runs the default-value pass before the formula pass.
 */
package com.solrafen.norranex.utils.view;

import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.DefaultValueFormulasManager;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class TableUtils {
    public static void fullRecalculateTableRows(final STableInputValue tableValue, final AbstractTableInput tableInput) {
        // Defaults go first, so the formula pass starts from rows whose default-flagged values are
        // already filled in.
        defaultRecalculateTableRows(tableValue, tableInput);

        recalculateTableRows(tableValue, tableInput);
    }

    public static void defaultRecalculateTableRows(final STableInputValue tableValue, final AbstractTableInput tableInput) {
        // The empty SFormValue is only a placeholder; setFormValue swaps in each row before
        // recalculateAll runs.
        DefaultValueFormulasManager detailViewDefaultFormulasManager = new DefaultValueFormulasManager(tableInput.getControls(), new SFormValue());
        detailViewDefaultFormulasManager.setEnabled(true);
        for (final SFormValue row : tableValue.getRows()) {
            detailViewDefaultFormulasManager.setFormValue(row);
            detailViewDefaultFormulasManager.setDefaultValueRecalculatedListener(new ControlValueFormulasManager.OnDefaultValueRecalculatedListener() {
                @Override
                public void defaultValueRecalculated(String controlId, SValue value) {
                    SValue newValue = row.getValueByControlId(controlId);
                    // Only controls that already have a value in the row are touched; a missing
                    // value is skipped.
                    if (newValue != null) {
                        // A value marked non-default (isDefault false) keeps its text, and a null
                        // flag counts as default and is set to true. Empty is derived from the new
                        // text, so a result of "" marks the value empty.
                        if (newValue.isDefault() == null || newValue.isDefault()) {
                            newValue.setDefault(true);
                            newValue.setTextValue(value.getTextValue());
                            newValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
                        }
                        row.addControlValue(newValue);
                    }
                }
            });
            detailViewDefaultFormulasManager.recalculateAll();
        }
    }

    public static void recalculateTableRows(final STableInputValue tableValue, final AbstractTableInput tableInput) {
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(tableInput.getControls(), new SFormValue());
        for (final SFormValue row : tableValue.getRows()) {
            formulasManager.setFormValue(row);
            formulasManager.setValueRecalculatedListener(new ControlValueFormulasManager.OnValueRecalculatedListener() {
                @Override
                public void valueRecalculated(String controlId, SValue value) {
                    SValue sValue = row.getValueByControlId(controlId);
                    // Unlike the default pass, a missing value is created here, so every formula
                    // result lands in the row.
                    if (sValue == null) {
                        sValue = new SValue(controlId);
                    }
                    sValue.setTextValue(value.getTextValue());
                    row.addControlValue(sValue);
                }
            });
            formulasManager.recalculateAll();
        }
    }
}
