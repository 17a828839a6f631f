/*
 * Recalculates formula-driven values for the rows of a multiline table entry, one row's form value
 * at a time. The constructor chooses an implementation once, and its formula managers are then
 * shared and reused for every row. Each row recalculation disables those managers and drops their
 * listeners. It then binds them to the row's form value, installs new listeners holding that row,
 * and runs recalculateAll. The listeners write the recalculated text back into the row's values
 * and set their empty flag.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.util.Log;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.DSCalculatedFieldView;
import com.solrafen.norranex.ui.view.DefaultValueFormulasManager;
import com.solrafen.norranex.ui.view.FormulasManagerBase;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;
import com.solrafen.norranex.values.SValue;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultilineEntryFormulasManager {
    private static final String TAG = MultilineEntryFormulasManager.class.getSimpleName();
    final Implementation implementation;

    /**
     * A null or empty cellControls list selects DefaultImplementation; otherwise
     * CustomImplementation adds a manager for the cell controls.
     */
    public MultilineEntryFormulasManager(List<Control> cellControls, List<Control> formControls) {
        if (cellControls == null || cellControls.isEmpty()) {
            implementation = new DefaultImplementation(formControls);
        } else {
            implementation = new CustomImplementation(cellControls, formControls);
        }
    }

    /**
     * Rows are processed in list order through the single shared implementation; a null list
     * throws NullPointerException.
     */
    public void recalculateAll(List<STableInputValue.TableRow> tableRows){
        for (STableInputValue.TableRow tableRow : tableRows) {
            SFormValue formValue = tableRow.getRow();
            recalculate(formValue);
        }
    }
    public void recalculate(SFormValue formValue){
        getImplementation().recalculate(formValue);
    }
    private Implementation getImplementation() {
        return implementation;
    }
    interface Implementation {
        void recalculate(SFormValue formValue);
    }
    public static class TableControlFormulasManager extends ControlValueFormulasManager{
        public TableControlFormulasManager(Collection<Control> controls, SFormValue formValue) {
            super(controls, formValue);
        }
        @Override
        protected void calculateInDataSource(final FormulasManagerBase.Calculation calculation, final FormulasManagerBase.CalculationListener listener) {
            SValue initialDsValue = getFormValue().getValueByControlId(calculation.getControlId());
            if(initialDsValue == null) {
                initialDsValue = new SValue(calculation.getControlId());
            }
            final DSCalculatedFieldView.RefreshTask refreshTask = new DSCalculatedFieldView.RefreshTaskSync(initialDsValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(SValue sValue) {
                    listener.calculationFinished(calculation, sValue);
                }
            });
            // With caching turned off, the refresh does not reuse a stored result for this control
            // across rows.
            refreshTask.setAllowCache(false);
            refreshTask.refresh(null);
        }
    }
    private static class DefaultImplementation implements Implementation {
        final DefaultValueFormulasManager defaultValueFormulasManager;
        final TableControlFormulasManager detailFormulasManager;

        public DefaultImplementation(List<Control> controls) {
            // Both managers are built with no form value; recalculate sets the row's form value
            // before each recalculateAll.
            defaultValueFormulasManager = new DefaultValueFormulasManager(controls, null);
            detailFormulasManager = new TableControlFormulasManager(controls, null);
            defaultValueFormulasManager.setNotRecalculateParent(true);
            detailFormulasManager.setNotRecalculateParent(true);
        }

        @Override
        public void recalculate(SFormValue formValue) {
            // Order matters: clear first, then defaults, then detail formulas. Default values
            // written into the row are therefore in place before the detail formulas read that
            // same row.
            clear();
            detailViewDefaultRecycled(formValue);
            detailViewRecycled(formValue);
        }

        /**
         * Disabling the managers and nulling their listeners detaches the listeners that were
         * bound to the previously processed row.
         */
        private void clear() {
            Log.d(TAG, "Clear formulas manager");
            defaultValueFormulasManager.setEnabled(false);
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(null);
            detailFormulasManager.setEnabled(false);
            detailFormulasManager.setValueRecalculatedListener(null);
        }

        private void detailViewDefaultRecycled(SFormValue formValue) {
            defaultValueFormulasManager.setEnabled(true);
            DetailControlsDefaultRecalculateListener listener = new DetailControlsDefaultRecalculateListener(formValue);
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(listener);
            defaultValueFormulasManager.setFormValue(formValue);
            defaultValueFormulasManager.recalculateAll();
        }

        private void detailViewRecycled(SFormValue formValue) {
            detailFormulasManager.setEnabled(true);
            DetailControlsRecalculateListener listener = new DetailControlsRecalculateListener(formValue, detailFormulasManager);
            detailFormulasManager.setValueRecalculatedListener(listener);
            detailFormulasManager.setFormValue(formValue);
            detailFormulasManager.recalculateAll();
        }
    }

    /**
     * Adds a third manager for cell controls on top of the default and detail managers inherited
     * from DefaultImplementation.
     */
    private static class CustomImplementation extends DefaultImplementation{
        final TableControlFormulasManager cellViewFormulasManager;

        public CustomImplementation(List<Control> cellControls, List<Control> controls) {
            super(controls);
            cellViewFormulasManager = new TableControlFormulasManager(cellControls, null);
            cellViewFormulasManager.setNotRecalculateParent(true);
        }

        @Override
        public void recalculate(SFormValue formValue) {
            // Private methods are not overridden, so this call runs only this class's clear for
            // the cell manager. super.recalculate runs the parent's clear for the other two
            // managers, and cell formulas are evaluated last.
            clear();
            super.recalculate(formValue);
            cellViewRecycled(formValue);
        }

        private void clear() {
            Log.d(TAG, "Clear formulas manager");
            cellViewFormulasManager.setEnabled(false);
            cellViewFormulasManager.setValueRecalculatedListener(null);
        }


        private void cellViewRecycled(SFormValue formValue) {
            cellViewFormulasManager.setEnabled(true);
            CellViewRecalculateListener listener = new CellViewRecalculateListener(formValue);
            cellViewFormulasManager.setValueRecalculatedListener(listener);
            cellViewFormulasManager.setFormValue(formValue);
            cellViewFormulasManager.recalculateAll();
        }
    }

    private static class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;
        private TableControlFormulasManager formulasManager;

        public DetailControlsRecalculateListener(SFormValue formValue, TableControlFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            if (formValue == null) {
                Log.e(TAG, "SFormValue is null");
                return;
            }

            SValue dValue = formValue.getValueByControlId(controlId);
            if (dValue == null) {
                Log.e(TAG, "SValue for recalculated control is null: " + controlId + " = " + value);
                return;
            }

            dValue.setTextValue(value.getTextValue());
            // StringUtils.isEmpty is true for both null and "", so either one marks the value
            // empty.
            dValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));

            // Passes the updated value back to the manager that produced it, so it can react to
            // the new value.
            formulasManager.onValueUpdated(dValue);
        }
    }

    private static class CellViewRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;

        private CellViewRecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            if (formValue == null) {
                Log.e(TAG, "SFormValue is null");
                return;
            }


            // Unlike the detail listener, a control with no existing value is not skipped: the
            // recalculated SValue itself is stored.
            SValue dValue = formValue.getValueByControlId(controlId);
            if (dValue == null) {
                dValue = value;
            } else {
                dValue.setTextValue(value.getTextValue());
            }

            // addControlValue runs in both branches, so it is called for values that were already
            // in the row as well as for new ones.
            dValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
            formValue.addControlValue(dValue);
        }
    }


    private static class DetailControlsDefaultRecalculateListener implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener {
        private SFormValue formValue;

        public DetailControlsDefaultRecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void defaultValueRecalculated(String controlId, SValue value) {
            SValue dValue = formValue.getValueByControlId(controlId);
            // Only values whose default flag is null or true are overwritten. A flag of false
            // leaves the value untouched, while a null flag becomes true along with the new text.
            // Controls absent from the row are ignored.
            if(dValue != null && (dValue.isDefault() == null || dValue.isDefault())){
                dValue.setDefault(true);
                dValue.setTextValue(value.getTextValue());
                dValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
            }
        }
    }
}
