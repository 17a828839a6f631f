/*
 * Turns the optional "paymentField" JSON value into one of four payment field names, with DONT_USE
 * marking anything unrecognised.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class PaymentField {
    public final static String CARD_NUMBER = "cardNumber";
    public final static String EXPIRATION_MONTH = "expirationMonth";
    public final static String EXPIRATION_YEAR = "expirationYear";
    public final static String CODE = "code";
    /**
     * PdfFormDataMapping.dontUse compares a mapping's field id against this marker.
     */
    public final static String DONT_USE = "_dontuse_";

    /**
     * Matching is exact and case-sensitive, so a missing key or a value such as "CardNumber"
     * yields DONT_USE; a match returns the class constant rather than the parsed string.
     */
    public static String parseFromJson(JsonObject json) {
        String paymentField = DONT_USE;
        if (json.has("paymentField")) {
            String jsonPaymentField = json.get("paymentField").getAsString();
            switch (jsonPaymentField) {
                case CARD_NUMBER:
                    paymentField = CARD_NUMBER;
                    break;
                case EXPIRATION_MONTH:
                    paymentField = EXPIRATION_MONTH;
                    break;
                case EXPIRATION_YEAR:
                    paymentField = EXPIRATION_YEAR;
                    break;
                case CODE:
                    paymentField = CODE;
                    break;
            }
        }
        return paymentField;
    }
}
