/*
 * Builds a complete value for a UniversalForm without displaying it, then compiles and submits a
 * task for it. submit() first gathers every control from all pages keyed by control id, seeds the
 * form value with form-level auto-fill values, then fills remaining gaps from an auto-fill
 * datasource item or from freshly created control values. Two formula managers then recalculate
 * default values and control values, reporting each result through the listener methods, which
 * write it into the shared form value. The completion callback of the control-value recalculation
 * runs execute(), which compiles the task, filters its actions, and hands it to ShadowFormSubmit.
 */
package com.solrafen.norranex.submit;

import android.util.Log;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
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
import java.util.ListIterator;
import java.util.Map;

public class ShadowSubmitter implements ControlValueFormulasManager.OnDefaultValueRecalculatedListener, ControlValueFormulasManager.OnValueRecalculatedListener {

    private static final String TAG = ShadowSubmitter.class.getSimpleName();
    private final UniversalForm control;
    /**
     * Filled by submit(); the listener callbacks look controls up here and use formValue, so they
     * depend on submit() having set both first.
     */
    private Map<String, Control> controls;
    private SFormValue formValue;
    private ControlValueFormulasManager formulasManager;


    public ShadowSubmitter(UniversalForm control) {
        this.control = control;
    }

    public void submit() {
        // These two fields must be assigned before the formula managers are created, because their
        // callbacks read them.
        this.controls = getAllControls(control);
        formValue = getFormValue(control);

        FormLevelAutoFiller formLevelAutoFiller = new FormLevelAutoFiller();
        List<SValue> formLevelAutoFill = formLevelAutoFiller.getAutoFillValues(control);
        formValue.addControlValues(formLevelAutoFill);

        AutoFiller autoFiller = new AutoFiller(0);
        autoFiller.setKey(formValue.getKey());
        DatasourceItem autoFillItem = autoFiller.getAutoFillItem(control, formValue);

        for (Control control : controls.values()) {
            SValue controlValue = formValue.getValueByControlId(control.getControlId());
            // Only controls still lacking a value are touched. With an auto-fill item, a control
            // the item yields nothing for stays without a value; without one, each missing control
            // gets a value built from the form's datasource item.
            if (controlValue == null) {
                if (autoFillItem != null) {
                    // get value from dataSource
                    SValue valueFromDatasourceItem = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, control);
                    if (valueFromDatasourceItem != null) {
                        valueFromDatasourceItem.setControlId(control.getControlId());
                        formValue.addControlValue(valueFromDatasourceItem);
                    }
                } else {
                    SValue value = SValueFactory.createControlValue(control, formValue.getDatasourceItem());
                    formValue.addControlValue(value);
                }
            }
        }
        // Default-value formulas are limited to controls that the form-level auto-fill left
        // without values.
        List<Control> defaultValueControls = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), formLevelAutoFill);

        DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(defaultValueControls, formValue);
        defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
        // This object receives both value results and default-value results from the control-value
        // manager.
        formulasManager.setValueRecalculatedListener(this);formulasManager.setDefaultValueRecalculatedListener(this);

        defaultValueFormulasManager.recalculateAll();
        // execute() runs from the completion callback, so the task is compiled only after this
        // recalculation reports back.
        formulasManager.recalculateAll(new FormulasManagerBase.CalculationListener() {
            @Override
            public void calculationFinished(FormulasManagerBase.Calculation calculation, SValue newValue) {
                execute();
            }
        });
    }

    private Map<String, Control> getAllControls(UniversalForm form) {
        Map<String, Control> controlMap = new HashMap<>();
        List<NorranexPage> controlPages = form.getPages();
        if (controlPages != null && !controlPages.isEmpty()) {
            for (NorranexPage page : controlPages) {
                for (Control c : page.getControls()) {
                    // On a duplicate control id, the control from the later page replaces the
                    // earlier one; missing or empty pages yield an empty map.
                    controlMap.put(c.getControlId(), c);
                }
            }
        }
        return controlMap;
    }

    private SFormValue getFormValue(UniversalForm form) {
        DatasourceItem item = makeDatasourceItem();

        SFormValue sFormValue = new SFormValue(form.getControlId());
        sFormValue.setDatasourceItem(item);
        FormAction dsAction = form.getDataSourceAction();
        if (dsAction != null) {
            // UPDATE sets mode 2 and ADD sets mode 1; any other submission type, or no datasource
            // action at all, leaves the mode as SFormValue sets it.
            switch (dsAction.getSubmissionType()) {
                case UPDATE:
                    sFormValue.setMode(2);
                    break;
                case ADD:
                    sFormValue.setMode(1);
                    break;
                default:
                    break;
            }
        }
        return sFormValue;
    }

    private DatasourceItem makeDatasourceItem() {
        // The form value therefore starts with an empty, non-null datasource item.
        return DatasourceItem.createEmpty();
    }

    @Override
    public void valueRecalculated(String controlId, SValue value) {
        Control c = controls.get(controlId);
        if (formValue != null) {
            // A fresh value is built against the parent of the datasource item, and only the
            // recalculated text is copied onto it. It is added to both form values so that later
            // formulas and the submit task both see it.
            SValue v = SValueFactory.createControlValue(c, formValue.getDatasourceItem().getParentItem());
            v.setTextValue(value.getTextValue());
            v.setEmpty(false);
            formValue.addControlValue(v);
            formulasManager.getFormValue().addControlValue(v);
        }
    }

    @Override
    public void defaultValueRecalculated(String controlId, SValue value) {
        // Default-value results are stored exactly like ordinary recalculated values.
        valueRecalculated(controlId, value);
    }

    public void execute() {
        List<FormAction> formAction = SubmitUtils.getFormAction(control);
        FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(formValue, formAction);
        // In update mode without a datasource item, only the datasource actions are dropped; all
        // other actions are still submitted.
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            ListIterator<FormAction> it = formSubmitTaskRecord.getActions().getList().listIterator();
            while (it.hasNext()) {
                FormAction next = it.next();
                if (next.isDataSourceAction()) {
                    // Removing through the iterator keeps the list traversal valid while entries
                    // are deleted.
                    it.remove();
                    Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }
        // The shadow submitter skips preprocessing and suppresses progress messages.
        ShadowFormSubmit formSubmit = new ShadowFormSubmit(control);
        formSubmit.submit(formSubmitTaskRecord);
    }
}
