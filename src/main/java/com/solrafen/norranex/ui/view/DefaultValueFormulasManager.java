/*
 * Builds default-value calculations: each control that has a non-empty default formula yields a
 * DEFAULT_VALUE calculation with no dependencies. A static helper selects the controls that have
 * no value yet.
 */
package com.solrafen.norranex.ui.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.interfaces.HasDefaultValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultValueFormulasManager extends ControlValueFormulasManager {

	public DefaultValueFormulasManager(List<Control> buttons, SFormValue formValue) {
		super(buttons, formValue);		
		init();
	}
	
	/**
	 * Returns null rather than an empty list for controls with no default formula. A calculation
	 * is kept only if its dependency list is empty after fillDependencies, which does nothing
	 * here.
	 */
	@Override
	protected List<? extends Calculation> getCalculationsFor(Control button) {
		List<Calculation> defaultCalculations = null;
		if (button instanceof HasDefaultValue) {
			HasDefaultValue controlWithDefaultValue = (HasDefaultValue) button;
			String controlId = button.getControlId();
			String formula = controlWithDefaultValue.getDefaultValue();
			if (!StringUtils.isEmpty(formula)) {
				defaultCalculations = new ArrayList<Calculation>();
				Calculation calculation = new Calculation();
				Formula valueFormula = new Formula(formula);
				calculation.setControlId(controlId);
				calculation.setFormula(valueFormula);
				calculation.setGoal(CalculationGoal.DEFAULT_VALUE);
				fillDependencies(calculation);
				if (calculation.getDependsOn().isEmpty()) {
					defaultCalculations.add(calculation);
				}
			}
		}
		return defaultCalculations;
	}
	
    @Override
    protected void fillDependencies(Calculation calculation) {
        // there can be no dependencies for default value calculations
    }

	/**
	 * Unlike the main constructor, this one does not call init().
	 */
	public DefaultValueFormulasManager(DefaultValueFormulasManager copyFrom) {
		super(copyFrom);		
	}

	/**
	 * Returns a new list of the controls whose id matches no value's control id, and leaves the
	 * input unchanged. For example, controls A, B and C with values only for B give [A, C]. Each
	 * control is checked against every value.
	 */
	public static List<Control> getControlsWithoutValues(Collection<Control> controls, final List<SValue> values) {
		List<Control> defatultValueControls = new ArrayList<Control>(controls);
		for (final Control control : controls) {
			boolean controlFinded = !Collections2.filter(values, new Predicate<SValue>() {
				@Override
				public boolean apply(SValue sValue) {

					return sValue.getControlId().equals(control.getControlId());
				}
			}).isEmpty();

			if (controlFinded) {
				defatultValueControls.remove(control);
			}
		}
		return defatultValueControls;
	}

}
