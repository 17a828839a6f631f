package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

/**
 * Checks the inputs of a form before it is saved or submitted: a required input must be filled in and
 * every input's own rules (FormInput.getValidations) must pass. Inputs whose value is disabled
 * (a disabled or hidden view) are not checked. The first failure is returned, told its control.
 */
public class FormValidator {

    public ValidationResult validateForm(List<FormInput> formInputs, SFormValue formValue) {
        for (FormInput input : formInputs) {
            ValidationResult result = validateInput(input, formValue.getValueByControlId(input.getControlId()));
            if (result.getStatus() != ValidationResult.STATUS_OK) {
                return result.forControl(input.getControlId());
            }
        }
        return ValidationResult.OK;
    }

    private ValidationResult validateInput(FormInput input, SValue value) {
        if (value != null && !value.isEnabled()) {
            return ValidationResult.OK;
        }
        if (input.isRequired()) {
            ValidationResult result = ValidationsFactory.empty().validate(value);
            if (result.getStatus() != ValidationResult.STATUS_OK) {
                return result;
            }
        }
        for (Validation validation : input.getValidations()) {
            ValidationResult result = validation.validate(value);
            if (result.getStatus() != ValidationResult.STATUS_OK) {
                return result;
            }
        }
        return ValidationResult.OK;
    }
}
