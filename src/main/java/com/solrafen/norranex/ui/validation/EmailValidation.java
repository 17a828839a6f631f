/*
 * Passes when the text, with surrounding whitespace trimmed, matches Android's email address
 * pattern; empty values never reach this check.
 */
package com.solrafen.norranex.ui.validation;

import android.util.Patterns;

/**
 * The text must be an email address.
 */
public class EmailValidation extends TextValidation {

    public EmailValidation() {
        super("validationEmailMessage");
    }

    @Override
    protected boolean isValid(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }
}
