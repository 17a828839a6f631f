/*
 * Combines several rules into one. validate runs them in the order they were added and returns the
 * first result that is not OK. With no rules added, or when all of them pass, it returns the
 * shared OK result.
 */
package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Several rules in a row: the first one that fails gives the result.
 */
public class CompoundValidation implements Validation {

    private final List<Validation> validations = new ArrayList<>();

    public void add(Validation validation) {
        validations.add(validation);
    }

    public boolean isEmpty() {
        return validations.isEmpty();
    }

    @Override
    public ValidationResult validate(SValue value) {
        for (Validation validation : validations) {
            ValidationResult result = validation.validate(value);
            // Any status other than STATUS_OK stops the loop, so the rules after the failing one
            // are never run.
            if (result.getStatus() != ValidationResult.STATUS_OK) {
                return result;
            }
        }
        return ValidationResult.OK;
    }
}
