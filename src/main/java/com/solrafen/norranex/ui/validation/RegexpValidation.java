package com.solrafen.norranex.ui.validation;

import java.util.regex.Pattern;

/**
 * The whole text must match the pattern (phone, web address or the control's own expression).
 */
public class RegexpValidation extends TextValidation {

    private final Pattern pattern;

    public RegexpValidation(Pattern pattern) {
        super("validationFormatMessage");
        this.pattern = pattern;
    }

    @Override
    protected boolean isValid(String text) {
        return pattern.matcher(text).matches();
    }
}
