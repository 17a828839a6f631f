package com.solrafen.norranex.ui.validation;

import java.math.BigDecimal;

/**
 * The text must be a number not greater than the control's maximum.
 */
public class MaxNumberValidation extends TextValidation {

    private final BigDecimal maxNumber;

    public MaxNumberValidation(BigDecimal maxNumber) {
        super("validationMaxNumberMessage");
        this.maxNumber = maxNumber;
    }

    @Override
    protected boolean isValid(String text) {
        try {
            return new BigDecimal(text.trim()).compareTo(maxNumber) <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
