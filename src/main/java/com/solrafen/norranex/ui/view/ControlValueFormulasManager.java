/*
 * Builds formula calculations for the controls of one form, then evaluates them and reports each
 * result for a control's value, file-mapping value, enabled state or visibility. Controls are
 * indexed by name so that formula variables and server filter variables can be turned into
 * dependencies. To evaluate a formula, each variable is replaced with text taken from the form
 * value, the parent form or a datasource item, and the expression goes to FormulasEngine. Payment
 * amounts, server-filtered controls and table SUMs are handled separately; a SUM recalculates
 * every table row on a copy. Results pass through a CalculationListener, either the default one or
 * a temporary batch tracker, and then on to the per-goal listener interfaces.
 */
package com.solrafen.norranex.ui.view;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AbstractTableInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DataMapping;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TableSelectionDataMapping;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.sources.PaymentSourceFactory;
import com.solrafen.norranex.payments.sources.PaymentSourceImpl;
import com.solrafen.norranex.ui.view.MultilineEntry.MultilineEntryFormulasManager;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SCalculatedFieldValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.STableValueBase;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A table-row subclass is built in getTableSum to recalculate rows. It shares the name lookup,
 * substitution and listener dispatch defined here.
 */
public class ControlValueFormulasManager extends FormulasManagerBase {
    private static final String TAG = ControlValueFormulasManager.class.getSimpleName();
    /**
     * The four payment formulas are matched by exact string equality against the whole formula in
     * recalculate, and only for NUMBER calculated fields. A formula that merely contains one of
     * them goes through ordinary evaluation.
     */
    private final String SHIPPING_AMOUNT = "SHIPPING_AMOUNT()";
    private final String TAX_AMOUNT = "TAX_AMOUNT()";
    private final String SUBTOTAL = "SUBTOTAL()";
    private final String TOTAL = "TOTAL()";

    private OnValueRecalculatedListener valueRecalculatedListener;
    private OnDefaultValueRecalculatedListener defaultValueRecalculatedListener;
    private OnItemListValueRecalculatedListener itemListValueRecalculatedListener;
    private OnEnableRecalculatedListener enableRecalculatedListener;
    private OnShowRecalculatedListener showRecalculatedListener;

    /**
     * Every calculation built for the buttons, including the manual ones that
     * postprocessCalculations removes from the base list. recalculateControls and
     * recalculateControl search this list, so manual fields can still be computed on demand.
     */
    private List<Calculation> allCalculations = new ArrayList<Calculation>();
    /**
     * The values the formulas read and write against. getTableSum replaces it row by row in nested
     * managers through setFormValue.
     */
    private SFormValue formValue;

    /**
     * Maps each non-blank control name to its control id; it is filled in init. A duplicate name
     * keeps the id of the later control in getButtons order, and controls with blank names cannot
     * be referenced from formulas.
     */
    private Map<String, String> controlNames;
    /**
     * When false, VALUE and DEFAULT_VALUE calculations of controls listed by CalculateButton or
     * SelectButton are left out of the automatic list.
     */
    private boolean keepManualCalculations = false;
    /**
     * Forwards each finished calculation to notifyValueRecalculated; getCalculationListener
     * returns it whenever no batch is running.
     */
    private CalculationListener defaultCalculationListener = new DefaultCalculationListener();
    /**
     * Non-null only while a recalculateControls or recalculateAll batch that was given a caller
     * listener is still in progress. Each batch sets it back to null when it completes.
     */
    private CalculationListener calculationListener = null;
    /**
     * When true, "parentfield" variables are not read from the parent form, and formulas
     * containing "<parentfield." keep the control's stored value.
     */
    private boolean notRecalculateParent = false;

    /**
     * The calculation list and the name map are copied into new containers, and the form value is
     * cloned, so recalculating the copy writes into a separate SFormValue. The Calculation objects
     * themselves are shared references. The listener fields, calculationListener and
     * notRecalculateParent start at their defaults here instead of being copied.
     */
    public ControlValueFormulasManager(ControlValueFormulasManager copyFrom) {
        super(copyFrom);
        allCalculations = new ArrayList<Calculation>(copyFrom.allCalculations);
        keepManualCalculations = copyFrom.keepManualCalculations;
        controlNames = new HashMap<String, String>(copyFrom.controlNames);
        formValue = copyFrom.formValue.clone(copyFrom.formValue.getControlId());
    }

    public boolean isNotRecalculateParent() {
        return notRecalculateParent;
    }

    public void setNotRecalculateParent(boolean notRecalculateParent) {
        this.notRecalculateParent = notRecalculateParent;
    }

    @Override
    protected void init() {
        // The name map is rebuilt from scratch on each init, so renamed or removed buttons do not
        // leave stale entries.
        controlNames = new HashMap<>();
        for (Control button : getButtons()) {
            String name = button.getName();
            if (StringUtils.isNotBlank(name)) {
                String controlId = button.getControlId();
                controlNames.put(name, controlId);
            }
        }
        // Called last, because fillDependencies, getVariableValue and assignReplaceValuesToFilter
        // resolve names through controlNames.
        super.init();
    }

    public ControlValueFormulasManager(Collection<Control> buttons, SFormValue formValue) {
        this(buttons, formValue, false);
    }

    /**
     * formValue and keepManualCalculations are set before init(), so postprocessCalculations and
     * dependency lookup can already see them.
     */
    public ControlValueFormulasManager(Collection<Control> buttons, SFormValue formValue, boolean keepManualCalculations) {
        super(buttons);
        this.formValue = formValue;
        this.keepManualCalculations = keepManualCalculations;
        init();
    }

    @Override
    protected List<? extends Calculation> getCalculationsFor(Control button) {
        List<Calculation> calculations = new ArrayList<Calculation>();
        String controlId = button.getControlId();

        // DSCalculatedField is excluded here because the server-filtered branch below gives it an
        // empty-formula VALUE calculation instead.
        if (button instanceof CalculatedField && !(button instanceof DSCalculatedField)) {
            CalculatedField calculatedField = (CalculatedField) button;
            String formula = calculatedField.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                Formula valueFormula = new Formula(formula);
                calculation.setControlId(controlId);
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }
        // Each mapping's input field id becomes the formula text of an ITEM_LIST_VALUE
        // calculation. recalculate uses that text to pick the field's data type, and
        // notifyValueRecalculated passes it on so the receiver knows which mapping changed.
        if (button instanceof FileUploadInput) {
            FileUploadInput fileUploadInput = (FileUploadInput) button;
            final List<DataMapping> dataMappings = fileUploadInput.getFieldsMappings();
            for (final DataMapping mapping : dataMappings) {
                String formula = mapping.getInputFieldId();
                if (StringUtils.isNotBlank(formula)) {
                    Calculation calculation = new Calculation();
                    Formula valueFormula = new Formula(formula);
                    calculation.setControlId(controlId);
                    calculation.setFormula(valueFormula);
                    calculation.setGoal(CalculationGoal.ITEM_LIST_VALUE);
                    calculations.add(calculation);
                }
            }
        }
        // A container that wraps a server-filtered control registers the calculation under the
        // wrapped control's id, not the container's. recalculateControlIfAuto relies on this when
        // it adds wrapped ids.
        if (button instanceof ServerFilteredControl ||
                (button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl)) {
            ServerFilteredControl sfControl;
            Control wrappedControl;
            if (button.isControlContainer()) {
                wrappedControl = button.getWrappedControl();
            } else {
                wrappedControl = button;
            }
            sfControl = (ServerFilteredControl) wrappedControl;
            List<String> filterVariables = sfControl.getFilterVariables();
            // Because && binds tighter than ||, this means (variables present and non-empty) or
            // the control is a DSCalculatedField. A DSCalculatedField therefore always gets a
            // calculation. The formula is left empty because the value comes from a server query,
            // and fillDependencies takes dependencies from the filter variables.
            if (filterVariables != null && !filterVariables.isEmpty() || button instanceof DSCalculatedField) {
                Calculation calculation = new Calculation();
                calculation.setControlId(wrappedControl.getControlId());
                Formula valueFormula = new Formula("");
                calculation.setFormula(valueFormula);
                calculation.setGoal(CalculationGoal.VALUE);
                calculations.add(calculation);
            }
        }

        Formula enablingFormula = button.getEnablingFormula();
        // Labels marked as belonging to a button get no ENABLE or SHOW calculation of their own.
        if (enablingFormula != null
                && !(button instanceof Label && ((Label) button).isForButton())) {
            String formula = enablingFormula.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.ENABLE);
                calculation.setFormula(enablingFormula);
                calculations.add(calculation);
            }
        }

        Formula viewFormula = button.getViewingFormula();
        if (viewFormula != null
                && !(button instanceof Label && ((Label) button).isForButton())) {
            String formula = viewFormula.getFormula();
            if (StringUtils.isNotBlank(formula)) {
                Calculation calculation = new Calculation();
                calculation.setControlId(controlId);
                calculation.setGoal(CalculationGoal.SHOW);
                calculation.setFormula(viewFormula);
                calculations.add(calculation);
            }
        }

        return calculations;
    }

    @Override
    protected void postprocessCalculations() {
        super.postprocessCalculations();
        allCalculations = new ArrayList<Calculation>(getCalculations());

        if (!keepManualCalculations) {
            final List<Calculation> manualCalculation = new ArrayList<Calculation>();
            for (final Control button : getButtons()) {
                if (button instanceof CalculateButton || button instanceof SelectButton) {
                    List<String> ids;
                    if (button instanceof CalculateButton) {
                        ids = ((CalculateButton) button).getCalculatedFieldsId();
                    } else {
                        ids = ((SelectButton) button).getSelectControls();
                    }

                    Iterator<Calculation> iterator = allCalculations.iterator();
                    while (iterator.hasNext()) {
                        Calculation next = iterator.next();
                        String controlId = next.getControlId();
                        if (ids.contains(controlId)) {
                            if (next.getGoal() == CalculationGoal.DEFAULT_VALUE
                                    || next.getGoal() == CalculationGoal.VALUE) {
                                manualCalculation.add(next);
                            }
                        }
                    }
                }
            }

            // removeAll drops every equal element, so a control listed by two buttons, and
            // therefore collected twice, is still removed cleanly.
            getCalculations().removeAll(manualCalculation);
        }
    }

    @Override
    protected void fillDependencies(Calculation calculation) {
        // The control is looked up in the global config by id, not among this manager's buttons.
        Control control = NorranexApplication.getConfig().getControlById(calculation.getControlId());
        Log.d(TAG, "Dependencies for: " + control + " : " + calculation.getGoal() + " " + calculation.getFormula().getFormula());

        List<String> dependsOf = new ArrayList<String>();
        List<String> dependedControlNames = new ArrayList<String>();

        if (control instanceof ServerFilteredControl &&
                (calculation.getGoal() == CalculationGoal.VALUE || calculation.getGoal() == CalculationGoal.DEFAULT_VALUE)) {
            ServerFilteredControl sfControl = (ServerFilteredControl) control;
            if (control.isControlContainer()) {
                sfControl = (ServerFilteredControl) control.getWrappedControl();
            }
            List<String> dependencies = sfControl.getFilterVariables();
            if (dependencies != null) {
                for (String s : dependencies) {
                    // Angle brackets are stripped so the name matches controlNames, for example
                    // "<city>" becomes "city".
                    dependedControlNames.add(s.replace("<", "").replace(">", ""));
                }
            }
        } else {
            Formula formula = calculation.getFormula();
            Matcher matcher = FormulasEngine.variablesPattern.matcher(formula.getFormula());
            while (matcher.find()) {
                String full = matcher.group(0);
                // User and device placeholders are skipped because they are not form controls.
                if (ArrayUtils.contains(UserLoginInfo.USER_VALUES, full) || ArrayUtils.contains(Utils.DEVICE_VALUES, full)) {
                    continue;
                }
                // Only the part before the first dot names the control, so "orders.amount" makes
                // the calculation depend on the control named "orders".
                String[] name = matcher.group(1).split("\\.");
                Log.d(TAG, "Field: " + StringUtils.join(name, "."));
                String controlName = name[0];
                dependedControlNames.add(controlName);
            }
        }

        for (String controlName : dependedControlNames) {
            if (controlNames.containsKey(controlName)) {
                String dependId = controlNames.get(controlName);
                dependsOf.add(dependId);
            } else {
                Log.e(TAG, "Undefined field: " + controlName);
            }
        }
        if (!dependsOf.isEmpty()) {
            calculation.getDependsOn().addAll(dependsOf);
        }
    }

    /**
     * Runs every calculation, of any goal, that belongs to the given ids. It searches
     * allCalculations, so manual calculations are included. Results go to whichever listener is
     * current.
     */
    public void recalculateControls(Collection<String> controlIds) {
        recalculateControlsInternal(controlIds, getCalculationListener());
    }

    /**
     * pendingCalculations tracks control ids. When a calculation finishes, the ids of its
     * value-type dependents are moved to the end of the list, which keeps only one copy of each.
     * The result is then published through the default path, and the finished id is removed. When
     * the list empties, the temporary listener is cleared and the caller's listener receives
     * (null, null) as a completion signal. For example, with ids [a] and b depending on a, the
     * list goes [a] to [a, b] to [b] when a finishes, and to [] when b finishes, which fires the
     * caller's listener.
     */
    public void recalculateControls(Collection<String> controlIds, final CalculationListener listener) {
        if (controlIds != null && !controlIds.isEmpty()) {
            final List<String> pendingCalculations = new ArrayList<String>(controlIds);
            calculationListener = new DefaultCalculationListener() {
                @Override
                public void calculationFinished(Calculation calculation, SValue value) {
                    List<Calculation> dependedCalculations = getDependedCalculations(calculation.getControlId());
                    for (Calculation dependedCalculation : dependedCalculations) {
                        CalculationGoal dependedGoal = dependedCalculation.getGoal();
                        if (CalculationGoal.VALUE.equals(dependedGoal)
                                || CalculationGoal.DEFAULT_VALUE.equals(dependedGoal)
                                || CalculationGoal.ITEM_LIST_VALUE.equals(dependedGoal)) {
                            if (pendingCalculations.contains(dependedCalculation.getControlId())) {
                                pendingCalculations.remove(dependedCalculation.getControlId());
                            }
                            pendingCalculations.add(dependedCalculation.getControlId());
                        }
                    }
                    super.calculationFinished(calculation, value);

                    pendingCalculations.remove(calculation.getControlId());
                    if (pendingCalculations.isEmpty()) {
                        calculationListener = null;
                        listener.calculationFinished(null, null);
                    }
                }
            };

            // getCalculationListener() now returns the tracker just installed.
            recalculateControlsInternal(controlIds, getCalculationListener());
        } else {
            // With null or empty ids there is nothing to run, so completion is signalled
            // immediately.
            listener.calculationFinished(null, null);
        }
    }

    /**
     * Runs only automatic calculations whose dependsOn list is empty.
     */
    public void recalculateIndependent() {
        Collection<Calculation> independentCalculations = getIndependentCalculations();
        recalculate(independentCalculations);
    }

    public void recalculateAll(final CalculationListener listener) {
        // This local variable shadows the field. It holds getCalculations(), so manual
        // calculations are neither run nor awaited here.
        List<Calculation> allCalculations = getCalculations();
        if (allCalculations != null && !allCalculations.isEmpty()) {
            final List<Calculation> pendingCalculations = new ArrayList<Calculation>(allCalculations);
            calculationListener = new DefaultCalculationListener() {
                @Override
                public void calculationFinished(Calculation calculation, SValue value) {
                    super.calculationFinished(calculation, value);
                    // Pending entries are Calculation objects, removed with equals, not control
                    // ids. A control with both VALUE and SHOW calculations therefore counts twice.
                    pendingCalculations.remove(calculation);
                    if (pendingCalculations.isEmpty()) {
                        calculationListener = null;
                        listener.calculationFinished(null, null);
                    }
                }
            };
            recalculateAll();
        } else {
            listener.calculationFinished(null, null);
        }
    }

    /**
     * The ids go into a set for fast lookup. Calculations still run in allCalculations order.
     */
    private void recalculateControlsInternal(Collection<String> controlIds, CalculationListener listener) {
        Set<String> toRecalculate = new HashSet<String>(controlIds);
        for (Calculation calculation : allCalculations) {
            if (toRecalculate.contains(calculation.getControlId())) {
                recalculate(calculation, listener);
            }
        }
    }

    public void recalculateControl(String controlId) {
        for (Calculation calculation : allCalculations) {
            if (StringUtils.equals(calculation.getControlId(), controlId)) {
                recalculate(calculation, getCalculationListener());
            }
        }
    }

    /**
     * Builds fresh Calculation objects through getCalculationsFor instead of using the stored
     * ones, so these have no dependencies filled. Only goals listed in the varargs pass the
     * filter, and an empty goal list matches nothing.
     */
    public void recalculateControls(Collection<Control> controls, CalculationGoal ... goals) {
        if (!controls.isEmpty()) {
            CalculationGoalPredicate predicate = new CalculationGoalPredicate<>(goals);
            ArrayList<Calculation> targetGoalsCalculation = new ArrayList<>();
            for (Control control : controls) {
                List<? extends Calculation> calculations = getCalculationsFor(control);
                targetGoalsCalculation.addAll(Collections2.filter(calculations, predicate));
            }
            recalculate(targetGoalsCalculation);
        }
    }

    /**
     * Only automatic calculations from getCalculations() are considered. For a container wrapping
     * a server-filtered control, the wrapped id is added as well, because that is where its
     * calculation is registered.
     */
    public void recalculateControlIfAuto(List<Control> norranexButtons) {
        List<Calculation> autoCalculations = getCalculations();
        final Set<String> buttonIdsToRecalculate = new HashSet<String>();
        for (Control button : norranexButtons) {
            if (button.isControlContainer() && button.getWrappedControl() instanceof ServerFilteredControl) {
                buttonIdsToRecalculate.add(button.getWrappedControl().getControlId());
            }
            buttonIdsToRecalculate.add(button.getControlId());
        }

        final Collection<Calculation> calculations = Collections2.filter(autoCalculations, new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation calculation) {
                return buttonIdsToRecalculate.contains(calculation.getControlId());
            }
        });
        for (Calculation calculation : calculations) {
            recalculate(calculation, getCalculationListener());
        }
    }

    @Override
    protected void recalculate(Calculation calculation, CalculationListener listener) {
        String result = "";

        if (calculation != null) {
            String formula = calculation.getFormula().getFormula();
            switch (calculation.getGoal()) {
                case VALUE:
                case ITEM_LIST_VALUE:
                case DEFAULT_VALUE:
                    Control control = getControl(calculation.getControlId());

                    Log.d(TAG, "Calculation for:" + control.getName() + " Id=" + control.getControlId());

                    // break leaves the whole goal switch, so no result is reported here; the
                    // delegate reports it, possibly later.
                    if (control instanceof ServerFilteredControl) {
                        recalculateServerFiltered(calculation, listener);
                        break;
                    }

                    DataType typeCalculatedField = null;
                    if (control instanceof CalculatedField) {
                        CalculatedField calculatedField = (CalculatedField) control;
                        typeCalculatedField = calculatedField.getFieldType();
                        if (typeCalculatedField.equals(DataType.NUMBER) &&
                                (SHIPPING_AMOUNT.equals(formula) ||
                                        TAX_AMOUNT.equals(formula) ||
                                        SUBTOTAL.equals(formula) ||
                                        TOTAL.equals(formula))) {
                            recalculatePaymentAmount(formula, calculation, listener);
                            break;
                        }
                    } else if (control instanceof TextInput) {
                        DataType dataType = ((TextInput) control).getDataType();
                        // Only NUMBER and CURRENCY are kept; any other text input data type is
                        // evaluated as TEXT.
                        switch (dataType) {
                            case NUMBER:
                                dataType = DataType.NUMBER;
                                break;
                            case CURRENCY:
                                dataType = DataType.CURRENCY;
                                break;
                            default:
                                dataType = DataType.TEXT;
                        }
                        typeCalculatedField = dataType;
                    } else if (control instanceof DatetimeInput) {
                        // For date and time inputs, the control's format is passed as the
                        // evaluation type.
                        typeCalculatedField = ((DatetimeInput) control).getFormat();
                    } else if (control instanceof FileUploadInput) {
                        // For file uploads, the formula text is the mapping's input field id,
                        // which selects that field's type.
                        typeCalculatedField = ((FileUploadInput) control).getFieldDataType(formula);
                    } else if (control instanceof LocationInput){
                        typeCalculatedField = DataType.TEXT;
                    }

                    // Control kinds not listed above leave the type null. The result then stays ""
                    // and the listener still gets an SValue with empty text.
                    if (typeCalculatedField != null) {
                        // A non-null custom value takes precedence over evaluating the formula.
                        String customCalculated = processCustomCalculations(formula, control);
                        if (customCalculated != null) {
                            result = customCalculated;
                        }else{
                            result = recalculate(formula, typeCalculatedField);
                        }
                    }
                    SValue sValue = new SValue(calculation.getControlId());
                    sValue.setTextValue(result);

                    // Only NUMBER calculated fields flag an empty result as empty. For other
                    // types, empty text is reported without that flag.
                    if (control instanceof CalculatedField) {
                        DataType fieldType = ((CalculatedField) control).getFieldType();
                        switch (fieldType) {
                            case NUMBER:
                                if (StringUtils.isEmpty(result)) {
                                    sValue.setEmpty(true);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    listener.calculationFinished(calculation, sValue);
                    break;
                case ENABLE:
                case SHOW:
                    // The boolean text is turned into true or false later, in
                    // notifyValueRecalculated.
                    result = recalculate(formula, DataType.BOOLEAN);
                    sValue = new SValue(calculation.getControlId());
                    sValue.setTextValue(result);
                    listener.calculationFinished(calculation, sValue);
                    break;
            }
        }
    }

    /**
     * Returns null, meaning evaluate normally, unless parent recalculation is suppressed and the
     * formula references "<parentfield.". In that case the control's current stored text is
     * reused. If the form has no stored value, it also returns null.
     */
    private String processCustomCalculations(String formula, Control control) {
        String customCalculationValue = null;

        if (formula.contains("<parentfield.") && isNotRecalculateParent()) {
            SValue valueByControlId = formValue.getValueByControlId(control.getControlId());
            if (valueByControlId != null) {
                customCalculationValue = valueByControlId.getTextValue();
            }
        }

        return customCalculationValue;
    }

    /**
     * Filter values are refreshed from the form first, so the query or label reflects the current
     * inputs. DSCalculatedField values are fetched asynchronously. AdvancedControl is delegated.
     * Any other server-filtered control reports its label as its value.
     */
    private void recalculateServerFiltered(final Calculation calculation, final CalculationListener listener) {
        String result;
        Control button = NorranexApplication.getConfig().getControlById(calculation.getControlId());
        ServerFilteredControl control = (ServerFilteredControl) button;
        assignReplaceValuesToFilter(control);

        if (control instanceof DSCalculatedField) {
            calculateInDataSource(calculation, listener);
        } else if (control instanceof AdvancedControl) {
            recalculateAdvancedControl(calculation, listener);
        } else {
            result = button.getLabel();
            SValue sValue = new SValue(calculation.getControlId());
            sValue.setTextValue(result);
            listener.calculationFinished(calculation, sValue);
        }
    }

    /**
     * The result defaults to "0", which is BigDecimal.ZERO as text. If any of the three declared
     * exceptions occurs, it is logged and "0" is reported, so the listener is called exactly once
     * either way.
     */
    private void recalculatePaymentAmount(String formula, Calculation calculation, CalculationListener listener) {
        String result = BigDecimal.ZERO.toString();
        try {
            PaymentDetails paymentDetails = getPaymentDetails();
            switch (formula) {
                case SHIPPING_AMOUNT:
                    result = paymentDetails.getShippingAmount().toString();
                    break;
                case TAX_AMOUNT:
                    result = paymentDetails.getTaxAmount().toString();
                    break;
                case SUBTOTAL:
                    result = paymentDetails.getSubtotal().toString();
                    break;
                case TOTAL:
                    result = paymentDetails.getTotal().toString();
                    break;
            }
        } catch (IOException | PaymentDetails.InsufficientPaymentInfoException | PaymentDetails.WrongAddressException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        SValue sValue = new SValue(calculation.getControlId());
        sValue.setTextValue(result);
        listener.calculationFinished(calculation, sValue);
    }

    /**
     * Expects the form value's control to be a PaymentControl. The shipping address is the first
     * address value in the form that holds a non-null address; if there is none, an empty Address
     * is used.
     */
    private PaymentDetails getPaymentDetails() throws IOException, PaymentDetails.InsufficientPaymentInfoException, PaymentDetails.WrongAddressException {
        Config config = NorranexApplication.getConfig();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        PaymentSettings paymentSettings = config.getPaymentSettings();
        PaymentControl paymentForm = (PaymentControl) config.getControlById(getFormValue().getControlId());

        SAddressInputValue.Address shippingAddress = new SAddressInputValue.Address();

        for (SValue value : formValue.getValues()) {
            if (!(value instanceof SAddressInputValue)) {
                continue;
            }
            final SAddressInputValue address = (SAddressInputValue) value;
            if(address.getAddress() != null) {
                shippingAddress = address.getAddress();
                break;
            }
        }

        PaymentSourceImpl sourceImpl = PaymentSourceFactory.getChoiceSourceImpl(paymentSettings, paymentForm, formValue, userId);
        return sourceImpl.getPaymentDetails(shippingAddress);
    }

    /**
     * Starts from the control's existing filter map for this manager's key, so variables not
     * resolved now keep their previous values. Each variable is looked up, in order, as a
     * "current."/"parent." datasource field, as a parent form field (only when parent
     * recalculation is allowed), or as a named control. A named control with no form value is
     * stored as a null entry.
     */
    public void assignReplaceValuesToFilter(ServerFilteredControl serverFilteredControl) {
        if (serverFilteredControl != null) {
            List<String> variables = serverFilteredControl.getFilterVariables();
            if (variables != null) {
                String key = getKey();
                HashMap<String, SValue> valuesMap = serverFilteredControl.getFilterValues(key);
                if (valuesMap == null) {
                    valuesMap = new HashMap<>();
                }

                for (String controlName : variables) {
                    if (isDsFieldValue(controlName)) {
                        DatasourceItem item = getFormValue().getDatasourceItem();
                        DSFormulaValue value = getFormulaValueFromItem(controlName,item);
                        if (value != null) {
                            valuesMap.put(controlName,value.value);
                        }
                    } else if (isParentFormValue(controlName)) {
                        SValue v = getParentFieldValue(controlName, formValue);
                        if (v != null) {
                            valuesMap.put(controlName, v);
                        }
                    } else if (controlNames.containsKey(controlName)) {
                        String controlId = controlNames.get(controlName);
                        valuesMap.put(controlName, getFormValue().getValueByControlId(controlId));
                    }
                }
                // The map is written back under the same key it was read from.
                serverFilteredControl.setFilterValues(valuesMap,key);
            }
        }
    }

    /**
     * Splits on dots and uses the second part as the field name. The parent form's values are
     * searched for the first one whose control has that name. For example, "parentfield.amount"
     * finds the parent value of the control named "amount". A name without a dot, or a form
     * without a parent value, gives null. The parent value is expected to be an SFormValue.
     */
    private SValue getParentFieldValue(String controlName, SFormValue formValue) {
        SValue v = null;
        String[] parts = controlName.split("\\.");
        if (parts.length > 1) {
            String s = parts[0];
            String fieldName = parts[1];
            Log.d(TAG, "Search field <" + fieldName + "> in PARENT");
            SValue valueByControlId = formValue.getParentValue();
            if (valueByControlId != null) {
                SFormValue val = (SFormValue) valueByControlId;
                for (SValue sValue : val.getValues()) {
                    com.solrafen.norranex.config.controls.Control controlById = NorranexApplication.getConfig().getControlById(sValue.getControlId());
                    if (controlById != null) {
                        String name = controlById.getName();
                        if (fieldName.equals(name)) {
                            v = sValue;
                            break;
                        }
                    }
                }
            }
            if (v != null) {
                Log.d(TAG, "Value for field <" + fieldName + "> =" + v.getTextValue());
            } else {
                Log.d(TAG, "Value for field <" + fieldName + "> is undefined");
            }
        }
        return v;
    }

    private boolean isParentFormValue(String controlName) {
        // This is only a prefix test, with no dot required, and it is switched off while
        // notRecalculateParent is true.
        return !isNotRecalculateParent() && controlName.startsWith("parentfield");
    }

    private boolean isDsFieldValue(String controlName) {
        // Only these two prefixes are handled by getFormulaValueFromItem.
        return controlName.startsWith("current.") || controlName.startsWith("parent.");
    }

    /**
     * Replaces every variable tag that can be resolved against the item. Prefixed tags are
     * resolved through getFormulaValueFromItem, and other tags by the item's own field of that
     * exact name. Unresolved tags stay as written. For example, "<current.color>" with color "red"
     * becomes "red". datasourceItem must be non-null whenever a tag lacks a known prefix.
     */
    public static String replaceDataSourceItemTagsInString(String string, DatasourceItem datasourceItem) {
        String resultValue = string;
        Matcher matcher = FormulasEngine.variablesPattern.matcher(resultValue);
        while (matcher.find()) {
            String full = matcher.group(0);
            String name = matcher.group(1);
            DSFormulaValue dsFormulaValue = getFormulaValueFromItem(name, datasourceItem);
            if (dsFormulaValue != null) {
                String replacement = dsFormulaValue.value.toString();
                // String.replace swaps every occurrence of the same tag at once.
                resultValue = resultValue.replace(full, replacement);
            } else {
                Map<String, SValue> values = datasourceItem.getValues();
                SValue sValue = values.get(name);
                if (sValue != null) {
                    String replacement = sValue.toString();
                    resultValue = resultValue.replace(full, replacement);
                }
            }
        }
        return resultValue;
    }

    private void recalculateAdvancedControl(Calculation calculation, CalculationListener listener) {
        //TODO need to get this value from advanced control
        SValue sValue = new SValue(calculation.getControlId());
        listener.calculationFinished(calculation, sValue);
    }

    /**
     * The refresh starts from the stored value, or from an empty value for the control. Caching is
     * disabled so the query runs fresh. The listener is called later, from onFinish, so batch
     * trackers stay pending until the query completes.
     */
    protected void calculateInDataSource(final Calculation calculation, final CalculationListener listener) {
        SValue initialDsValue = formValue.getValueByControlId(calculation.getControlId());
        if (initialDsValue == null) {
            initialDsValue = new SValue(calculation.getControlId());
        }
        DSCalculatedFieldView.RefreshTask refreshTask = new DSCalculatedFieldView.RefreshTaskAsync(initialDsValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(SValue sValue) {
                listener.calculationFinished(calculation, sValue);
            }
        });
        refreshTask.setAllowCache(false);
        refreshTask.refresh(getKey());
    }

    @Override
    protected void notifyValueRecalculated(Calculation calculation, SValue value) {
        String controlId = calculation.getControlId();
        Formula formula = calculation.getFormula();
        switch (calculation.getGoal()) {
            case VALUE:
                if (valueRecalculatedListener != null) {
                    valueRecalculatedListener.valueRecalculated(controlId, value);
                }
                break;
            case ITEM_LIST_VALUE:
                if (itemListValueRecalculatedListener != null) {
                    itemListValueRecalculatedListener.itemListValueRecalculated(controlId, formula.getFormula(), value);
                }
                break;
            case DEFAULT_VALUE:
                if (defaultValueRecalculatedListener != null) {
                    defaultValueRecalculatedListener.defaultValueRecalculated(controlId, value);
                }
                break;
            case ENABLE:
                if (enableRecalculatedListener != null) {
                    Boolean result = getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        enableRecalculatedListener.enableRecalculated(controlId, result);
                    }
                }
                break;
            case SHOW:
                if (showRecalculatedListener != null) {
                    Boolean result = getBooleanFormulaResult(value.getTextValue(), formula);
                    if (result != null) {
                        showRecalculatedListener.showRecalculated(controlId, result);
                    }
                }
                break;
        }
    }

    @Override
    protected CalculationListener getCalculationListener() {
        return calculationListener != null ? calculationListener : defaultCalculationListener;
    }

    /**
     * Each variable tag is replaced by its value text, and then the expression is executed. Tags
     * that resolve to null stay in the formula literally. For example, "<qty> * <price>" with qty
     * "2" and price "3.5" becomes "2 * 3.5" before execution.
     */
    private String recalculate(String formula, DataType type) {
        String result;

        SFormValue formValue = getFormValue();
        Log.d(TAG, "Formula before replace: " + formula);
        Matcher matcher = FormulasEngine.variablesPattern.matcher(formula);
        while (matcher.find()) {
            String full = matcher.group(0);
            String varName = matcher.group(1);

            String variableValue = getVariableValue(varName, formValue, type);
            Log.d(TAG, "Field: " + varName + " : " + variableValue);

            if (variableValue != null) {
                formula = formula.replace(full, variableValue);
            }
        }

        Log.d(TAG, "Formula after replace: " + formula);

        result = executeExpression(formula, type);
        Log.d(TAG, "Result: " + result);

        return result;
    }

    /**
     * The variable is split at the first dot into a name and an optional field. A named control is
     * checked first, with its whole value or the given field. After that come "parentfield"
     * references, then the form's datasource item (prefixed or plain field names). Anything else
     * is logged. For example, "<customer.city>" reads field "city" from the value of the control
     * named customer. Returns null when nothing resolves.
     */
    private String getVariableValue(String variable, SFormValue formValue, DataType targetType) {
        String varValue = null;
        DatasourceItem datasourceItem = formValue.getDatasourceItem();

        String varName = variable;
        String varField = null;
        int dotPos = variable.indexOf('.');
        if (dotPos > -1) {
            varName = variable.substring(0, dotPos);
            varField = variable.substring(dotPos + 1);
        }

        if (controlNames.containsKey(varName)) {
            String dependId = controlNames.get(varName);
            Control control = NorranexApplication.getConfig().getControlById(dependId);
            SValue sValue = formValue.getValueByControlId(dependId);

            if (sValue != null) {
                if (StringUtils.isNotEmpty(varField)) {
                    varValue = getFieldFromValue(sValue, varField, targetType);
                } else {
                    varValue = FormulasEngine.valueToString(control, sValue);
                }
            }
        } else if (isParentFormValue(variable)) {
            SValue parentFieldValue = getParentFieldValue(variable, formValue);
            if (parentFieldValue != null) {
                Log.w(TAG, "Parent field value is undefined");
                Control parentFieldControl = NorranexApplication.getConfig().getControlById(parentFieldValue.getControlId());
                if (parentFieldControl != null) {
                    varValue = FormulasEngine.valueToString(parentFieldControl, parentFieldValue);
                } else {
                    Log.w(TAG, "Parent form control info is undefined");
                }
            }
        } else if (datasourceItem != null) {
            // Prefixed references need the item's datasource id and a field definition to format
            // the value. Plain names are looked up among the item's own values by the full
            // variable name.
            DSFormulaValue dsFormulaValue = getFormulaValueFromItem(variable, datasourceItem);

            if (dsFormulaValue != null && dsFormulaValue.item.getDataSourceId() != null) {
                DataSource formulaDataSource = NorranexApplication.getConfig().getDataSourceById(dsFormulaValue.item.getDataSourceId());
                DataField dataField = formulaDataSource.getFieldById(dsFormulaValue.fieldName);
                if (dataField != null) {
                    varValue = FormulasEngine.valueToString(dataField, dsFormulaValue.value);
                }
            } else {
                Map<String, SValue> values = datasourceItem.getValues();
                SValue sValue = values.get(variable);
                if (sValue != null && datasourceItem.getDataSourceId() != null) {
                    DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(datasourceItem.getDataSourceId());
                    DataField dataField = dataSource.getFieldById(variable);
                    varValue = FormulasEngine.valueToString(dataField, sValue);
                }
            }
        } else {
            Log.e(TAG, "Invalid field:" + variable);
        }

        return varValue;
    }

    /**
     * Only calculated-field and list values carry datasource items. Both return "" rather than
     * null when the field cannot be resolved, so the tag is still replaced. Any other value kind
     * returns null and the tag stays in the formula.
     */
    private String getFieldFromValue(SValue sValue, final String varField, DataType targetType) {
        DataField dataField = null;
        String varValue = null;
        if (sValue instanceof SCalculatedFieldValue) {
            DatasourceItem datasourceItem = ((SCalculatedFieldValue) sValue).getDatasourceItem();
            if (datasourceItem != null) {
                DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(datasourceItem.getDataSourceId());
                if (dataSource != null) {
                    dataField = dataSource.getFieldById(varField);
                }
                if (dataField != null) {
                    varValue = FormulasEngine.valueToString(dataField, datasourceItem.getValues().get(varField));
                }
            }
            if (varValue == null) {
                varValue = "";
            }
        } else if (sValue instanceof SListValue) {
            if (((SListValue) sValue).getDataSourceItems() != null) {
                List<DatasourceItem> dataSourceItems = ((SListValue) sValue).getDataSourceItems();
                if (!dataSourceItems.isEmpty()) {

                    // The first item's datasource defines the field for all selected items.
                    DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceItems.get(0).getDataSourceId());
                    if (dataSource != null) {
                        dataField = dataSource.getFieldById(varField);
                    }
                    if (dataField != null) {
                        FluentIterable<SValue> varFieldValues = FluentIterable.from(dataSourceItems).transform(new Function<DatasourceItem, SValue>() {
                            @Override
                            public SValue apply(DatasourceItem input) {
                                return input != null ? input.getValues().get(varField) : null;
                            }
                        });
                        // Several selected items are formatted together for the target type. For
                        // example, three items give valuesArrayToString over their three "price"
                        // values, while a single item is formatted alone.
                        if (dataSourceItems.size() > 1) {
                            varValue = FormulasEngine.valuesArrayToString(dataField, varFieldValues, targetType);
                        } else {
                            varValue = FormulasEngine.valueToString(dataField, varFieldValues.get(0));
                        }

                    }
                }
            }
            if (varValue == null) {
                varValue = "";
            }
        }
        return varValue;
    }

    /**
     * Three tokens are expanded before FormulasEngine runs: SUM(<table.column>) totals, TOTAL (the
     * datasource item count, or 0 without an item) and PRIMARYKEY (the item's key, or "-1" without
     * one). If any SUM cannot be computed, the whole result is "" and the engine is not called.
     */
    private String executeExpression(String expression, DataType dataType) {
        String result;

        DatasourceItem datasourceItem = getFormValue().getDatasourceItem();

        ArrayList<String> sums = new ArrayList<String>();
        // Each piece after "SUM(" is cut at its first ")". For example, "SUM(<items.price>) * 2"
        // yields the literal "SUM(<items.price>)".
        String[] parts = expression.split("SUM\\(");
        if (parts.length > 1) {
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].contains(")")) {
                    String[] vars = parts[i].split("\\)");
                    sums.add("SUM(" + vars[0] + ")");
                }
            }
        }

        for (String sumLiteral : sums) {
            // Stripping "SUM(<" and ">)" leaves "items.price", that is, table name and column
            // name.
            String fieldName = sumLiteral.replace("SUM(<", "").replace(">)", "");
            Double sum = getTableSum(fieldName);
            if (sum == null) {
                return "";
            }
            // Up to five fractional digits, using the app's decimal separator. For example, 5.5 is
            // written as "5.5" and 2.0 as "2".
            DecimalFormat format = com.solrafen.norranex.utils.StringUtils.createFormatWithDecimalSeparator("#.#####");
            expression = expression.replace(sumLiteral, format.format(sum));
        }

        if (expression.contains("TOTAL")) {
            int total = 0;
            if (datasourceItem != null) {
                DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                total = dataSourceManager.getDatasourceTotalCount(datasourceItem.getDataSourceId());
            }
            expression = expression.replaceAll("TOTAL", Integer.toString(total));
        }

        if (expression.contains("PRIMARYKEY")) {
            if (datasourceItem != null) {
                expression = expression.replaceAll("PRIMARYKEY", datasourceItem.getPrimaryKey());
            } else {
                expression = expression.replaceAll("PRIMARYKEY", "-1");
            }
        }

        result = FormulasEngine.executeExpression(expression, dataType);
        return result;
    }

    /**
     * Needs "table.column", where table is a named control whose form value is an STableValueBase.
     * Returns null when the name is malformed, the table is unknown, the value has the wrong type,
     * or there are no rows. Each row is recalculated on a clone, and the column's text is parsed
     * as a double and added up. For example, prices "2" and "3.5" give 5.5. The stored rows are
     * left untouched.
     */
    private Double getTableSum(String fieldName) {
        Config config = NorranexApplication.getConfig();

        Double sum = 0d;

        String[] name = fieldName.split("\\.");

        if (name.length < 2) {
            Log.e(TAG, "Invalid formula for sum by table: " + fieldName);
            return null;
        }
        String tableName = name[0];
        String childControlName = name[1];

        String tableControlId = controlNames.get(tableName);
        if (StringUtils.isEmpty(tableControlId)) {
            Log.e(TAG, "getTableSum error: can't find table control id with name " + tableName);
            return null;
        }

        SValue valueForTableId = getFormValue().getValueByControlId(tableControlId);
        if (!(valueForTableId instanceof STableValueBase)) {
            Log.e(TAG, "getTableSum error: value for control is not STableInputValue");
            return null;
        }

        STableValueBase tableValue = (STableValueBase) valueForTableId;
        Control tableControl = config.getControlById(tableControlId);

        List<Control> controls = getTableRowControls(config, tableControl);

        List<SFormValue> values = tableValue.getRows();
        // a row's datasource fields are worked out before its values are added up
        final ControlValueFormulasManager formulasManager = new MultilineEntryFormulasManager.TableControlFormulasManager(controls, null);
        formulasManager.setEnabled(true);
        // Both nested managers start without a form value; each row's clone is set into them
        // inside the loop.
        final DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(controls, null);
        defaultValueFormulasManager.setEnabled(true);
        if (values.isEmpty()) {
            sum = null;
        } else {
            // Recalculate every row on a copy, then add up the requested column
            for (SFormValue tableRowValue : values) {
                SFormValue copyRowValue = tableRowValue.clone(tableRowValue.getControlId());
                defaultValueFormulasManager.setFormValue(copyRowValue);
                final TableRowRecalculateListener recalculateListener = new TableRowRecalculateListener(copyRowValue, formulasManager);
                defaultValueFormulasManager.setDefaultValueRecalculatedListener(recalculateListener);
                formulasManager.setFormValue(copyRowValue);
                formulasManager.setValueRecalculatedListener(recalculateListener);

                // Defaults run before values, so value formulas in a row see the recalculated
                // defaults.
                defaultValueFormulasManager.recalculateAll();
                formulasManager.recalculateAll();

                SFormValue newRowValue = recalculateListener.getFormValue();
                List<SValue> controlsValue = newRowValue.getValues();
                for (SValue val : controlsValue) {
                    try {
                        String key = val.getControlId();
                        String controlName = getTableControlName(tableControl, key);

                        // Every value in the row whose control name equals the column is added, so
                        // the name match, not position, decides what is summed.
                        if (childControlName.equals(controlName)) {
                            String string = val.toString();
                            sum += Double.parseDouble(string);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        sum = null;
                        break;
                    }
                }
            }
        }
        return sum;
    }

    /**
     * For table selection controls, the mapping whose input field id equals the key gives the
     * name. If no mapping matches, the name stays "". For other tables, the control's configured
     * name is used.
     */
    private String getTableControlName(Control tableControl, String key) {
        Config config = NorranexApplication.getConfig();
        String controlName = "";
        if (tableControl instanceof TableSelectionControl) {
            List<TableSelectionDataMapping> mappings = ((TableSelectionControl) tableControl).getFields();
            for (TableSelectionDataMapping mapping : mappings) {
                if (mapping.getInputFieldId().equals(key)) {
                    controlName = mapping.getFieldId();
                    break;
                }
            }
        } else {
            com.solrafen.norranex.config.controls.Control controlById = config.getControlById(key);
            controlName = controlById.getName();
        }
        return controlName;
    }

    /**
     * Table inputs use their own controls. Table selection controls use the first page of their
     * add form when it is set and has pages, and otherwise their detail view controls. Any other
     * control gives an empty list.
     */
    private List<Control> getTableRowControls(Config config, Control tableControl) {
        List<Control> controls = new ArrayList<>();
        if (tableControl instanceof AbstractTableInput) {
            controls = tableControl.getControls();
        } else if (tableControl instanceof TableSelectionControl) {
            TableSelectionControl tableSelectionControl = (TableSelectionControl) tableControl;
            boolean controlsFound = false;
            String addFormControlId = tableSelectionControl.getAddFormControlId();
            if (StringUtils.isNotBlank(addFormControlId)) {
                Control addForm = config.getControlById(addFormControlId);
                if (addForm != null) {
                    List<NorranexPage> pages = addForm.getPages();
                    if (pages != null && !pages.isEmpty()) {
                        controls = pages.get(0).getControls();
                        controlsFound = true;
                    }
                }
            }
            if (!controlsFound) {
                controls = tableSelectionControl.getDetailViewControls();
            }
        }
        return controls;
    }

    /**
     * "current.x" reads field x of the item and "parent.x" reads it from the item's parent. Other
     * prefixes, names without a dot, a null item or a missing parent give null. Only the second
     * dot part is used, so "current.a.b" reads field "a". A missing field yields
     * SValue.createEmpty(), so a built result always has a value.
     */
    public static DSFormulaValue getFormulaValueFromItem(String controlName, DatasourceItem item) {
        DSFormulaValue result = null;

        if (item != null) {
            String[] parts = controlName.split("\\.");
            if (parts.length > 1) {
                String preffix = parts[0];
                String part = parts[1];
                DatasourceItem itemToReplace = null;
                switch(preffix) {
                    case "current":
                        itemToReplace = item;
                        break;
                    case "parent":
                        itemToReplace = item.getParentItem();
                        break;
                }

                if (itemToReplace != null) {
                    result = new DSFormulaValue();
                    result.fieldName = part;
                    Map<String, SValue> itemValues = itemToReplace.getValues();
                    result.value = itemValues.containsKey(part) ? itemValues.get(part) : SValue.createEmpty();
                    result.item = itemToReplace;
                }
            }
        }

        return result;
    }

    public void setValueRecalculatedListener(OnValueRecalculatedListener valueRecalculatedListener) {
        this.valueRecalculatedListener = valueRecalculatedListener;
    }

    public void setDefaultValueRecalculatedListener(OnDefaultValueRecalculatedListener defaultValueRecalculatedListener) {
        this.defaultValueRecalculatedListener = defaultValueRecalculatedListener;
    }

    public void setItemListValueRecalculatedListener(OnItemListValueRecalculatedListener itemListValueRecalculatedListener) {
        this.itemListValueRecalculatedListener = itemListValueRecalculatedListener;
    }

    public void setEnableRecalculatedListener(OnEnableRecalculatedListener enableRecalculatedListener) {
        this.enableRecalculatedListener = enableRecalculatedListener;
    }

    public void setShowRecalculatedListener(OnShowRecalculatedListener showRecalculatedListener) {
        this.showRecalculatedListener = showRecalculatedListener;
    }

    /**
     * Any argument may be null, and results for that goal are then dropped.
     */
    public void setListeners(OnValueRecalculatedListener valueRecalculatedListener, OnDefaultValueRecalculatedListener defaultValueRecalculatedListener, OnItemListValueRecalculatedListener itemListValueRecalculatedListener, OnEnableRecalculatedListener enableRecalculatedListener, OnShowRecalculatedListener showRecalculatedListener) {
        setValueRecalculatedListener(valueRecalculatedListener);
        setDefaultValueRecalculatedListener(defaultValueRecalculatedListener);
        setItemListValueRecalculatedListener(itemListValueRecalculatedListener);
        setEnableRecalculatedListener(enableRecalculatedListener);
        setShowRecalculatedListener(showRecalculatedListener);
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    /**
     * Later substitutions and stored-value lookups read this instance; getTableSum swaps row
     * clones in here.
     */
    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * Only automatic calculations with an empty dependsOn list qualify.
     */
    private Collection<Calculation> getIndependentCalculations() {
        return Collections2.filter(getCalculations(), new IndependentCalculationsPredicate());
    }

    public static interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, SValue value);
    }

    public static interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, SValue value);
    }

    /**
     * formula is the calculation's formula text, which for file uploads is the mapping's input
     * field id.
     */
    public static interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String formula, SValue value);
    }

    /**
     * enabled is sent only when the formula text could be read as a boolean.
     */
    public static interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean enabled);
    }

    public static interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean show);
    }

    /**
     * Collects default and value results for one cloned table row and writes them into that clone.
     * The owning manager supplies the filter refresh and the key for DS field queries.
     */
    private static class TableRowRecalculateListener implements OnDefaultValueRecalculatedListener, OnValueRecalculatedListener {
        private SFormValue formValue;
        private ControlValueFormulasManager formulasManager;

        private TableRowRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            setControlValue(controlId, value);
        }

        /**
         * For a DS field, the filters are refreshed from the row and an asynchronous query is
         * started; its result is added to the row when it finishes. Other controls have their row
         * value updated in place, or created when missing, with the empty flag following the text.
         */
        private void setControlValue(String controlId, final SValue value) {
            SValue sValue = formValue.getValueByControlId(controlId);
            final Control control = NorranexApplication.getConfig().getControlById(controlId);

            if (control instanceof DSCalculatedField) {
                formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) control);
                Log.d(TAG, "Update DS field: " + control.getControlId());

                new DSCalculatedFieldView.RefreshTaskAsync(sValue, new DSCalculatedFieldView.RefreshTask.RefreshListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(SValue sValue) {
                        Log.d(TAG, "Finish update DS field: " + sValue.getControlId());
                        formValue.addControlValue(sValue);
                    }
                }).refresh(formulasManager.getKey());
                // the row keeps the value its calculation has just worked out (the same query)
                sValue = value;
            } else {
                if (sValue == null) {
                    sValue = new SValue(controlId);
                }
                sValue.setTextValue(value.getTextValue());
                sValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
            }

            formValue.addControlValue(sValue);
        }

        public SFormValue getFormValue() {
            return formValue;
        }

        /**
         * The stored value is overwritten only while it is still a default, that is, when
         * isDefault is null or true, so a value the user entered is kept. The row must already
         * hold a value for the control.
         */
        @Override
        public void defaultValueRecalculated(String controlId, SValue value) {
            SValue newValue = formValue.getValueByControlId(controlId);
            if (newValue.isDefault() == null || newValue.isDefault()) {
                newValue.setDefault(true);
                newValue.setTextValue(value.getTextValue());
                newValue.setEmpty(StringUtils.isEmpty(value.getTextValue()));
            }

            formValue.addControlValue(newValue);
        }
    }

    /**
     * Publishes each result directly, with no batch tracking.
     */
    private class DefaultCalculationListener implements CalculationListener {
        @Override
        public void calculationFinished(Calculation calculation, SValue value) {
            notifyValueRecalculated(calculation, value);
        }
    }

    private class IndependentCalculationsPredicate implements Predicate<Calculation> {
        @Override
        public boolean apply(Calculation input) {
            return input != null && input.getDependsOn().isEmpty();
        }
    }

    /**
     * The list is stored as given in the inherited field, not copied.
     */
    public void setExcludedFromCalculationsAfterValueUpdated(List<String> ids) {
        excludedFromCalculationsAfterValueUpdated = ids;
    }

    /**
     * Result of getFormulaValueFromItem. fieldName is the part after the prefix, item is the
     * resolved current or parent item, and value is never null once built.
     */
    public static class DSFormulaValue {
        public String fieldName;
        public com.solrafen.norranex.database.DatasourceItem item;
        public SValue value;
    }

    /**
     * Matches calculations whose goal is one of the given goals. Null inputs, null goals and an
     * empty goal list never match.
     */
    private static class CalculationGoalPredicate<T extends Calculation> implements Predicate<T> {
        private final CalculationGoal[] goals;

        CalculationGoalPredicate(CalculationGoal... goals) {
            this.goals = goals;
        }

        @Override
        public boolean apply(final T input) {
            return input != null && input.getGoal() != null && ArrayUtils.contains(goals, input.getGoal());
        }
    }
}
