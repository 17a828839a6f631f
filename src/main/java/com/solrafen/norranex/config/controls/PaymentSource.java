/*
 * Resolves which source a payment draws from, using the optional "paymentSourceType" JSON value
 * and defaulting to the shopping cart.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;

public class PaymentSource {
    public final static String SHOPPING_CART = "shoppingCart";
    public final static String CURRENT_DATA_SOURCE = "currentDataSource";
    public final static String INPUT_FIELDS = "inputFields";

    /**
     * A missing key or unknown value gives SHOPPING_CART; e.g. "inputfields" in lower case falls
     * through, which makes PaymentControl skip reading its control ids.
     */
    public static String parseFromJson(JsonObject json) {
        String paymentSourceType = SHOPPING_CART;
        if (json.has("paymentSourceType")) {
            String jsonPaymentSourceType = json.get("paymentSourceType").getAsString();
            switch (jsonPaymentSourceType) {
                case SHOPPING_CART:
                    paymentSourceType = SHOPPING_CART;
                    break;
                case CURRENT_DATA_SOURCE:
                    paymentSourceType = CURRENT_DATA_SOURCE;
                    break;
                case INPUT_FIELDS:
                    paymentSourceType = INPUT_FIELDS;
                    break;
            }
        }
        return paymentSourceType;
    }
}
