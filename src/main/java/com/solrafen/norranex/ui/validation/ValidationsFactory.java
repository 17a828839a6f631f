/*
 * Static factory for form-field Validation objects. Each method builds a new instance except
 * empty(), which returns one shared object; phone, web address and custom-regex checks all reuse
 * RegexpValidation with different patterns.
 */
package com.solrafen.norranex.ui.validation;

import android.util.Patterns;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class ValidationsFactory {

    private static final Pattern SNN_REGEXP = Pattern.compile("^\\d{3}-\\d{2}-\\d{4}$");

    private static final Validation EMPTY = createEmptyValidation();

    public static Validation email() {
        return new EmailValidation();
    }

    public static Validation password() {
        return new PasswordValidation();
    }

    public static Validation empty() {
        return EMPTY;
    }

    public static Validation phone() {
        return new RegexpValidation(Patterns.PHONE);
    }

    public static Validation webAddress() {
        return new RegexpValidation(Patterns.WEB_URL);
    }

    public static Validation maxNumber(BigDecimal maxNumber) {
        return new MaxNumberValidation(maxNumber);
    }

    public static Validation maxChars(int maxChars) {
        return new MaxCharsValidation(maxChars);
    }

    /**
     * The pattern is compiled on every call, so a malformed regex throws PatternSyntaxException
     * here rather than when a field is validated.
     */
    public static Validation customRegex(String regex) {
        return new RegexpValidation(Pattern.compile(regex));
    }

    private static Validation createEmptyValidation() {
        return new EmptyValidation();
    }

}
