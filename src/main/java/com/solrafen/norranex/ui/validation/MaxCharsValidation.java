package com.solrafen.norranex.ui.validation;

/**
 * The text must not be longer than the control's maximum.
 */
public class MaxCharsValidation extends TextValidation {

    private final int maxChars;

    public MaxCharsValidation(int maxChars) {
        super("validationMaxCharsMessage");
        this.maxChars = maxChars;
    }

    @Override
    protected boolean isValid(String text) {
        return text.length() <= maxChars;
    }
}
