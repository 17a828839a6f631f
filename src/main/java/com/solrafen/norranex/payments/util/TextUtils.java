/*
 * Small string checks that accept null: null counts as empty and as blank, and it fails the prefix
 * and number tests.
 */
package com.solrafen.norranex.payments.util;

public class TextUtils {
    public static boolean hasAnyPrefix(String value, String... prefixes) {
        if (value != null) {
            for (String prefix : prefixes) {
                if (value.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only checks that each character is a digit, so an empty string returns true and "0" passes,
     * while "+5" or "-1" fail.
     */
    public static boolean isWholePositiveNumber(String value) {
        if (value != null) {
            for (char c : value.toCharArray()) {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the string unchanged if not blank or null if blank
     */
    public static String nullIfBlank(String value) {
        return isBlank(value) ? null : value;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * trim strips leading and trailing characters up to the space code, so a value of only tabs or
     * newlines also counts as blank.
     */
    public static boolean isBlank(String value) {
        return isEmpty(value) || value.trim().length() == 0;
    }
}
