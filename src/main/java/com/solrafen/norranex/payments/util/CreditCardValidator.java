package com.solrafen.norranex.payments.util;

import com.solrafen.norranex.payments.CreditCardImpl;

import java.util.Calendar;

/**
 * Checks a typed-in card before it goes to the gateway: the number (brand prefix, length and the Luhn
 * check digit), the expiry date (not passed) and the security code (4 digits for American Express, else 3).
 */
public class CreditCardValidator {

    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String JCB = "JCB";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String VISA = "Visa";
    public static final String MASTERCARD = "MasterCard";
    public static final String UNKNOWN = "Unknown";

    private static final String[] PREFIXES_AMERICAN_EXPRESS = {"34", "37"};
    private static final String[] PREFIXES_DISCOVER = {"60", "62", "64", "65"};
    private static final String[] PREFIXES_JCB = {"35"};
    private static final String[] PREFIXES_DINERS_CLUB = {"300", "301", "302", "303", "304", "305", "309", "36", "38", "39"};
    private static final String[] PREFIXES_VISA = {"4"};
    private static final String[] PREFIXES_MASTERCARD = {"2221", "2222", "2223", "2224", "2225", "2226", "2227", "2228", "2229",
            "223", "224", "225", "226", "227", "228", "229", "23", "24", "25", "26", "270", "271", "2720",
            "50", "51", "52", "53", "54", "55"};

    private static final int MAX_LENGTH_STANDARD = 16;
    private static final int MAX_LENGTH_AMERICAN_EXPRESS = 15;
    private static final int MAX_LENGTH_DINERS_CLUB = 14;

    /**
     * A new card: number, expiry date and security code must all be right.
     */
    public boolean validateCard(CreditCardImpl card) {
        return validateNumber(card.getNumber())
                && validateExpiryDate(card.getExpYear(), card.getExpMonth())
                && validateCVC(card.getCVC(), card.getNumber());
    }

    /**
     * @return whether the number (spaces and dashes allowed) is one of a known brand, of that brand's
     * length and with a right Luhn check digit
     */
    public boolean validateNumber(String number) {
        String digits = normalize(number);
        if (digits.isEmpty() || !TextUtils.isWholePositiveNumber(digits) || !isValidLuhnNumber(digits)) {
            return false;
        }
        String type = getType(digits);
        if (AMERICAN_EXPRESS.equals(type)) {
            return digits.length() == MAX_LENGTH_AMERICAN_EXPRESS;
        } else if (DINERS_CLUB.equals(type)) {
            return digits.length() == MAX_LENGTH_DINERS_CLUB;
        } else if (UNKNOWN.equals(type)) {
            return false;
        }
        return digits.length() == MAX_LENGTH_STANDARD;
    }

    /**
     * @param year  four digits, or two (20xx)
     * @param month 1 to 12
     * @return whether the card is good up to the end of that month, which is not passed
     */
    public boolean validateExpiryDate(int year, int month) {
        if (month < 1 || month > 12) {
            return false;
        }
        int fullYear = year < 100 ? year + 2000 : year;
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return fullYear > currentYear || (fullYear == currentYear && month >= currentMonth);
    }

    /**
     * @return whether the security code has the number of digits the card's brand uses
     */
    public boolean validateCVC(String cvc, String number) {
        if (TextUtils.isBlank(cvc)) {
            return false;
        }
        String code = cvc.trim();
        if (!TextUtils.isWholePositiveNumber(code)) {
            return false;
        }
        return AMERICAN_EXPRESS.equals(getType(number)) ? code.length() == 4 : code.length() == 3;
    }

    /**
     * @return the brand of the card number by its prefix, or {@link #UNKNOWN}
     */
    public String getType(String number) {
        String digits = normalize(number);
        String type = UNKNOWN;
        if (!digits.isEmpty()) {
            if (TextUtils.hasAnyPrefix(digits, PREFIXES_AMERICAN_EXPRESS)) {
                type = AMERICAN_EXPRESS;
            } else if (TextUtils.hasAnyPrefix(digits, PREFIXES_DISCOVER)) {
                type = DISCOVER;
            } else if (TextUtils.hasAnyPrefix(digits, PREFIXES_JCB)) {
                type = JCB;
            } else if (TextUtils.hasAnyPrefix(digits, PREFIXES_DINERS_CLUB)) {
                type = DINERS_CLUB;
            } else if (TextUtils.hasAnyPrefix(digits, PREFIXES_VISA)) {
                type = VISA;
            } else if (TextUtils.hasAnyPrefix(digits, PREFIXES_MASTERCARD)) {
                type = MASTERCARD;
            }
        }
        return type;
    }

    /**
     * The Luhn (mod 10) check: doubling every second digit from the right, the digit sum is a multiple of 10.
     */
    static boolean isValidLuhnNumber(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private static String normalize(String number) {
        return number == null ? "" : number.trim().replaceAll("[\\s-]+", "");
    }
}
