/*
 * Fills in and submits a form without ever showing it. execute builds a fresh form value under the
 * given parent value and key. It seeds that value from form-level auto-fill, an auto-fill item, or
 * per-control defaults, then runs default-value formulas and then control-value formulas. Last, it
 * hands the value to a Submitter. The instance registers itself as the listener of both formula
 * managers, so computed values come back through valueRecalculated into the form value. When
 * submission finishes, an optional invalidate listener is notified.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.submit.Submitter;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.DefaultValueFormulasManager;
import com.solrafen.norranex.ui.view.FormulasManagerBase;
import com.solrafen.norranex.ui.view.form.AutoFiller;
import com.solrafen.norranex.ui.view.form.FormLevelAutoFiller;
import com.solrafen.norranex.utils.SubmitUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InvisibleSubmitListener implements Executor, ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnEnableRecalculatedListener, ControlValueFormulasManager.OnItemListValueRecalculatedListener, ControlValueFormulasManager.OnShowRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener {
    /**
     * Every control from every page, keyed by control id; rebuilt by each prepareFormValue call.
     */
    private Map<String, Control> controls;
    private ControlValueFormulasManager formulasManager;
    private SFormValue formValue;
    private Context context;
    /**
     * Refilled with the CalculatedField controls on each preparation; the concurrent map tolerates
     * access from formula callbacks.
     */
    private Map<String, CalculatedField> calculatedControls = new ConcurrentHashMap<>();
    private DefaultValueFormulasManager defaultValueFormulasManager;
    private UniversalForm control;
    private SFormValue parentFormValue;
    private String key;
    private InvalidateListener invalidateListener;

    /**
     * Only stores its arguments; nothing is built until execute. A null parentFormValue makes the
     * form a root with an empty datasource item.
     */
    public InvisibleSubmitListener(Context context, UniversalForm control, SFormValue parentFormValue, String key) {
        this.control = control;
        this.context = context;
        this.parentFormValue = parentFormValue;
        this.key = key;
    }

    @Override
    public void execute() {
        // Preparation must come first because both formula managers are created there and bound to
        // the new form value.
        prepareFormValue();

        defaultValueFormulasManager.recalculateAll();
        // Submission is started from the completion callback, so it waits for the control-value
        // formulas to report back rather than running straight after recalculateAll returns.
        formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue value) {
                startSubmission();
            }
        });
    }

    private void prepareFormValue() {
        formValue = new SFormValue(control.getControlId());
        formValue.setDatasourceItem(makeDatasourceItem(parentFormValue));
        formValue.setParentValue(parentFormValue);
        formValue.setParentControlId(parentFormValue != null ? parentFormValue.getControlId() : "");
        formValue.setKey(key);
        FormAction dsAction = control.getDataSourceAction();
        if (dsAction != null) {
            // UPDATE maps to mode 2 and ADD to mode 1; any other submission type, or no action,
            // leaves the mode unchanged.
            switch (dsAction.getSubmissionType()) {
                case UPDATE:
                    formValue.setMode(2);
                    break;
                case ADD:
                    formValue.setMode(1);
                    break;
                default:
                    break;
            }
        }

        controls = new HashMap<>();
        for (NorranexPage page : control.getPages()) {
            for (Control norranexButton : page.getControls()) {
                // If two pages hold the same control id, the later control replaces the earlier
                // one in the map.
                controls.put(norranexButton.getControlId(), norranexButton);
            }
        }

        FormLevelAutoFiller formLevelAutoFiller = new FormLevelAutoFiller();
        formLevelAutoFiller.setKey(formValue.getKey());
        List<SValue> formLevelAutoFill = formLevelAutoFiller.getAutoFillValues(control);
        // Form-level values go in first, so the loop below skips these controls through its null
        // check.
        formValue.addControlValues(formLevelAutoFill);
        AutoFiller autoFiller = new AutoFiller(0);
        autoFiller.setKey(formValue.getKey());
        DatasourceItem autoFillItem = autoFiller.getAutoFillItem(control, formValue);

        for (Control control : controls.values()) {
            if (formValue.getValueByControlId(control.getControlId()) == null) {
                // When an auto-fill item exists, it is the only source: a control it has no value
                // for stays without a value instead of falling back to a default.
                if (autoFillItem != null) {
                    SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
                    if (valueFromDatasourceItem != null) {
                        valueFromDatasourceItem.setControlId(control.getControlId());
                        formValue.addControlValue(valueFromDatasourceItem);
                    }
                } else {
                    // Without an auto-fill item, each remaining control gets the value
                    // SValueFactory derives from the form's own datasource item.
                    SValue controlValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                    formValue.addControlValue(controlValue);
                }
            }
        }

        calculatedControls.clear();
        for (Control control : controls.values()) {
            if (control instanceof CalculatedField) {
                calculatedControls.put(control.getControlId(), (CalculatedField) control);
            }
        }

        // Only controls that form-level auto-fill left empty are handed to the default-value
        // formulas, so those formulas cannot overwrite auto-filled values.
        List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), formLevelAutoFill);
        defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setKey(formValue.getKey());
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
        formulasManager.setKey(formValue.getKey());
        // The same object fills all five listener roles; only the value and default-value
        // callbacks act.
        formulasManager.setListeners(this, this, this, this, this);
    }

    private DatasourceItem makeDatasourceItem(SFormValue parentFormValue) {
        DatasourceItem datasourceItem;
        // A form with no parent starts from a plain empty item.
        if (parentFormValue == null) {
            datasourceItem = DatasourceItem.createEmpty();
        } else {
            datasourceItem = null;
            // The looked-up id is the parent's own parent control id, so a child datasource item
            // is only considered when that control is an AdvancedControl.
            if (NorranexApplication.getConfig().getControlById(parentFormValue.getParentControlId()) instanceof AdvancedControl) {
                FormAction dsAction = control.getDataSourceAction();
                if (dsAction != null) {
                    DataSource datasourceToSubmit = NorranexApplication.getConfig().getDataSourceById(dsAction.getDataSourceId());
                    // A child item is made only when the action targets a datasource that differs
                    // from the parent item's datasource; a missing datasource or the same id falls
                    // through to the default below.
                    if (datasourceToSubmit != null && datasourceToSubmit.getId() != parentFormValue.getDatasourceItem().getDataSourceId()) {
                        datasourceItem = DatasourceItem.createEmptyChild(parentFormValue.getDatasourceItem(), datasourceToSubmit.getId());
                    }
                }
            }
            if (datasourceItem == null) {
                // Default case: an empty item that still links back to the parent's datasource
                // item.
                datasourceItem = DatasourceItem.createEmpty();
                datasourceItem.setParentItem(parentFormValue.getDatasourceItem());
            }
        }
        return datasourceItem;
    }

    private void startSubmission() {
        List<FormAction> formAction = SubmitUtils.getFormAction(control);
        // All actions from SubmitUtils go to one Submitter, together with the prepared form value.
        Submitter submitter = new Submitter(context, control, formValue, 0, formAction);
        submitter.setSubmissionListener(new Submitter.SubmissionListener() {
            @Override
            public void onSubmissionStarted() {

            }

            @Override
            public void onSubmissionFinished() {
                // The listener is optional; without one, a finished submission has no further
                // effect here.
                if (invalidateListener != null) {
                    invalidateListener.invalidated(this);
                }
            }

            @Override
            public void doAfterSubmit() {

            }
        });
        submitter.submit();
    }

    @Override
    public void valueRecalculated(String controlId, SValue value) {
        Control control = controls.get(controlId);
        // Guards callbacks arriving before the first preparation, when there is no form value to
        // write into.
        if (formValue != null) {
            // The new value is built against the parent item of the form's datasource item, not
            // the item itself. Only the text is copied from the computed value, and it is marked
            // non-empty so the result counts as filled.
            SValue sValue = SValueFactory.createControlValue(control, formValue.getDatasourceItem().getParentItem());
            sValue.setTextValue(value.getTextValue());
            sValue.setEmpty(false);
            formValue.addControlValue(sValue);
            // The result is also added to the manager's own form value, so later formulas see it.
            formulasManager.getFormValue().addControlValue(sValue);
        }
    }

    @Override
    public void enableRecalculated(String controlId, boolean isEnabled) {
        //do nothing
    }

    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        // Default-value results are stored exactly like computed values.
        valueRecalculated(controlId, value);
    }

    @Override
    public void showRecalculated(String controlId, boolean isVisible) {
        //do nothing
    }

    @Override
    public void itemListValueRecalculated(String updatedControlId, String formula, SValue value) {
        //do nothing
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        // Replaces any earlier listener; pass null to stop notifications.
        this.invalidateListener = invalidateListener;
    }
}
