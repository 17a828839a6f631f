/*
 * Manages the formula calculations defined on a set of controls: it collects them per control,
 * orders them by dependency and reruns the affected ones when values change. A subclass supplies
 * getCalculationsFor, fillDependencies, recalculate and the listener, and must call init before
 * the public recalculation entry points, which otherwise throw IllegalStateException. init gathers
 * every control's calculations, notes whether any formula uses "<user.location" and then sorts
 * them so that each calculation comes after the controls it depends on. onValueUpdated and
 * onValuesUpdated pick the calculations that depend on the changed control ids and pass them one
 * by one to the subclass's recalculate.
 */
package com.solrafen.norranex.ui.view;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class FormulasManagerBase {

    private static final String TAG = FormulasManagerBase.class.getSimpleName();

    /**
     * Control ids whose VALUE-goal calculations are skipped by onValueUpdated; their other goals
     * still run.
     */
    protected List<String> excludedFromCalculationsAfterValueUpdated = new ArrayList<String>();

    private List<Control> buttons = new ArrayList<Control>();

    /**
     * Not copied by the copy constructor.
     */
    private String key;

    private boolean enabled;

    /**
     * Replaced by the sorted list in postprocessCalculations when sorting succeeds.
     */
    private List<Calculation> calculations = new ArrayList<Calculation>();

    private boolean hasLocations = false;
    private boolean isInitialized = false;

    /**
     * Shares the same Calculation objects with the source. The key and the exclusion list are not
     * copied.
     */
    public FormulasManagerBase(FormulasManagerBase copyFrom) {
        buttons.addAll(copyFrom.buttons);
        enabled = copyFrom.enabled;
        isInitialized = copyFrom.isInitialized;
        hasLocations = copyFrom.hasLocations;
        calculations.addAll(copyFrom.calculations);
    }

    public FormulasManagerBase(Collection<Control> buttons) {
        this.buttons.addAll(buttons);
    }

    /**
     * Resets the location flag and the list, then rebuilds both from every control.
     * fillDependencies must fill dependsOn before sorting, since postprocessCalculations orders by
     * it.
     */
    protected void init() {
        isInitialized = true;
        hasLocations = false;
        getCalculations().clear();
        for (Control button : buttons) {
            List<? extends Calculation> buttonCalculations = getCalculationsFor(button);
            if (buttonCalculations != null) {
                for (Calculation calculation : buttonCalculations) {
                    findLocationCalculation(calculation);

                    fillDependencies(calculation);

                }
                getCalculations().addAll(buttonCalculations);
            }
        }
        postprocessCalculations();
    }

    protected abstract List<? extends Calculation> getCalculationsFor(Control norranexButton);

    protected List<Calculation> getCalculations() {
        return calculations;
    }

    /**
     * Hook for subclasses to fill dependsOn. If it is left empty, no calculation matches
     * getDependedCalculations, and all of them sort in the first pass.
     */
    protected void fillDependencies(Calculation calculation) {
    }

    /**
     * Once set, the flag stays true until the next init resets it.
     */
    protected void findLocationCalculation(Calculation calculation) {
        if (!hasLocations) {
            hasLocations = StringUtils.contains(calculation.getFormula().getFormula(), "<user.location");
        }
    }

    /**
     * Copies the filtered view into a new list, so later changes to the calculations list do not
     * alter the result.
     */
    protected List<Calculation> getDependedCalculations(final String controlId) {
        Collection<Calculation> filter = Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation input) {
                return input.getDependsOn().contains(controlId);
            }
        });
        return Lists.newArrayList(filter);
    }

    /**
     * On unresolved dependencies sortCalculations returns null, and the unsorted list is kept.
     */
    protected void postprocessCalculations() {
        List<Calculation> sortedCalculations = sortCalculations(getCalculations());
        if (sortedCalculations != null) {
            calculations = sortedCalculations;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Keeps a calculation unless its control is in the exclusion list and its goal is VALUE. For
     * example, an excluded control's SHOW calculation still runs.
     */
    public void onValueUpdated(final SValue value) {
        checkInitialized();
        if (enabled) {
            final String updatedControlId = value.getControlId();

            List<Calculation> calculations = getDependedCalculations(updatedControlId);

            ImmutableList<Calculation> calculationsToRun = FluentIterable.from(calculations)
                    .filter(new Predicate<Calculation>() {
                        @Override
                        public boolean apply(Calculation input) {
                            return input != null && (!excludedFromCalculationsAfterValueUpdated.contains(
                                    input.getControlId()) || !CalculationGoal.VALUE.equals(input.getGoal()));
                        }
                    })
                    .toList();
            Log.d(TAG, "To recalculate " + calculationsToRun.size());
            recalculate(calculationsToRun);
        }
    }

    /**
     * No exclusion filter and no de-duplication here. A calculation that depends on two updated
     * controls is added twice and runs twice.
     */
    public void onValuesUpdated(Collection<SValue> updatedValues) {
        checkInitialized();
        if (enabled) {
            List<Calculation> calculations = new ArrayList<Calculation>();
            for (SValue value : updatedValues) {
                calculations.addAll(getDependedCalculations(value.getControlId()));
            }
            recalculate(calculations);
        }
    }

    protected List<Control> getButtons() {
        return buttons;
    }

    protected void recalculate(Collection<? extends Calculation> calculations) {
        checkInitialized();
        for (Calculation dependedCalculation : calculations) {
            Log.v(TAG, "Calculate formula: " + dependedCalculation.getFormula());
            recalculate(dependedCalculation, getCalculationListener());
        }
    }

    protected abstract void recalculate(Calculation dependedCalculation, CalculationListener calculationListener);

    protected abstract CalculationListener getCalculationListener();

    protected abstract void notifyValueRecalculated(Calculation calculation, SValue value);

    public void recalculateAll() {
        checkInitialized();
        recalculate(getCalculations());
    }

    public void recalculateAllLocation() {
        checkInitialized();
        Collection<Calculation> filter = Collections2.filter(getCalculations(), new Predicate<Calculation>() {
            @Override
            public boolean apply(Calculation input) {
                return StringUtils.contains(input.getFormula().getFormula(), "<user.location");
            }
        });
        recalculate(filter);
    }

    protected Boolean getBooleanFormulaResult(String value, Formula formula) {
        // Only "true" or "false", in any letter case, count as values; anything else yields false
        // even when the formula is inverted. For example, "TRUE" with inversion gives false, and
        // "yes" gives false.
        boolean hasValue = "false".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        Boolean b = false;
        if (hasValue) {
            Boolean result = Boolean.valueOf(value);
            if (formula.isInverted()) {
                result = !result;
            }
            b = result;
        }
        return b;
    }

    /**
     * Sorts by goal, then runs repeated passes. Each pass moves every calculation whose dependsOn
     * is entirely in the resolved set, and adds its control id to that set. The set starts with
     * the ids of all controls that are not CalculatedField. For example, with A depending on field
     * x and B depending on A, a pass that visits A before B resolves both. Empty input returns an
     * empty list.
     */
    protected List<Calculation> sortCalculations(List<Calculation> lCalculations) {
        List<Calculation> result = new LinkedList<Calculation>();
        List<Calculation> temp = new LinkedList<Calculation>();
        Set<String> calculatedDepends = new HashSet<String>();
        temp.addAll(lCalculations);
        Collections.sort(temp, new CalculationsSequenceComparator());

        for (Control button : buttons) {
            if (!(button instanceof CalculatedField)) {
                calculatedDepends.add(button.getControlId());
            }
        }
        int prevSize = Integer.MAX_VALUE;
        while (!temp.isEmpty()) {
            Iterator<Calculation> calculationIter = temp.iterator();
            while (calculationIter.hasNext()) {
                Calculation calc = calculationIter.next();
                if (calculatedDepends.containsAll(calc.getDependsOn())) {
                    result.add(calc);
                    calculatedDepends.add(calc.getControlId());
                    calculationIter.remove();
                }
            }
            // A pass that resolved nothing means a cycle or a missing dependency, so null is
            // returned instead of a partial order.
            if (prevSize == result.size()) {
                Log.e(TAG, "Some formulas has unresolved dependencies");
                result = null;
                break;
            }
            prevSize = result.size();
        }
        return result;
    }

    /**
     * When the app config has no control with this id, the manager's own controls are searched by
     * id, and null is returned if none matches.
     */
    protected Control getControl(final String controlId) {
        Control control = NorranexApplication.getConfig().getControlById(controlId);
        if (control == null) {
            Log.d(TAG, "Fake control controlId = " + controlId);
            Iterable<Control> filtered = Iterables.filter(getButtons(), new Predicate<Control>() {
                @Override
                public boolean apply(Control norranexButton) {
                    return controlId.equals(norranexButton.getControlId());
                }
            });
            Iterator<Control> iterator = filtered.iterator();
            if (iterator.hasNext()) {
                control = iterator.next();
            } else {
                control = null;
            }
        }
        return control;
    }

    private void checkInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("Formulas manager is not initialized");
        }
    }


    /**
     * Orders by the goal's declaration order: DEFAULT_VALUE, VALUE, ITEM_LIST_VALUE, ENABLE, then
     * SHOW.
     */
    private static class CalculationsSequenceComparator implements Comparator<Calculation> {

        @Override
        public int compare(Calculation lhs, Calculation rhs) {
            return lhs.getGoal().compareTo(rhs.getGoal());
        }
    }

    public boolean needLocationPermission() {
        return hasLocations;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Holds a formula, the control it targets, its goal, and the control ids it depends on.
     * dependsOn is returned as the live set, so fillDependencies can add to it directly.
     */
    public static class Calculation {

        private Formula formula;
        private Set<String> dependsOn = new HashSet<String>();
        private CalculationGoal goal;

        private String controlId;


        public Set<String> getDependsOn() {
            return dependsOn;
        }

        public String getControlId() {
            return controlId;
        }

        public void setControlId(String controlId) {
            this.controlId = controlId;
        }

        public CalculationGoal getGoal() {
            return goal;
        }

        public void setGoal(CalculationGoal goal) {
            this.goal = goal;
        }

        public Formula getFormula() {
            return formula;
        }

        public void setFormula(Formula formula) {
            this.formula = formula;
        }

    }

    /**
     * The declaration order sets the order used by CalculationsSequenceComparator within each
     * sorting pass.
     */
    public static enum CalculationGoal {
        DEFAULT_VALUE,
        VALUE,
        ITEM_LIST_VALUE,
        ENABLE,
        SHOW
    }

    public interface CalculationListener {
        void calculationFinished(Calculation calculation, SValue value);
    }

}
