package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Fails on a missing, empty or blank value (a required input that was not filled in).
 */
public class EmptyValidation implements Validation {

    static final String MESSAGE = "filledMandatoryFields";

    @Override
    public ValidationResult validate(SValue value) {
        boolean empty = value == null || value.isEmpty() || StringUtils.isBlank(value.getTextValue());
        return empty ? ValidationResult.failed(MESSAGE) : ValidationResult.OK;
    }
}
