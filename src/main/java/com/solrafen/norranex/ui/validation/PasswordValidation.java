package com.solrafen.norranex.ui.validation;

import com.solrafen.norranex.values.SValue;

/**
 * A new (sign-up) password: it must be given and have at least 8 characters, as LoginUtils checks.
 */
public class PasswordValidation implements Validation {

    static final int MIN_LENGTH = 8;

    @Override
    public ValidationResult validate(SValue value) {
        String password = value == null || value.isEmpty() ? "" : value.getTextValue().trim();
        ValidationResult result;
        if (password.length() == 0) {
            result = ValidationResult.failed("passwordNeededMessage");
        } else if (password.length() < MIN_LENGTH) {
            result = ValidationResult.failed("passwordLengthMessage");
        } else {
            result = ValidationResult.OK;
        }
        return result;
    }
}
