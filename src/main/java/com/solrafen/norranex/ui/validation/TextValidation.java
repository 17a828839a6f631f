package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * A rule on the text of a value. An empty value passes: whether an input may be empty is
 * the {@link EmptyValidation}'s business (the input's "required" flag).
 */
abstract class TextValidation implements Validation {

    private final String message;

    TextValidation(String message) {
        this.message = message;
    }

    @Override
    public ValidationResult validate(SValue value) {
        if (value == null || value.isEmpty() || StringUtils.isEmpty(value.getTextValue())) {
            return ValidationResult.OK;
        }
        return isValid(value.getTextValue()) ? ValidationResult.OK : ValidationResult.failed(message);
    }

    protected abstract boolean isValid(String text);
}
