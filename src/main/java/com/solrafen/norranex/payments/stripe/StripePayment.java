/*
 * Turns a StripeCard into Stripe's token parameters and asks the Stripe library to create a token
 * with the request options supplied at construction. hashMapFromCard builds the parameter map.
 * Before making the call, createToken may point the library at a different API base read from an
 * app string resource.
 */
package com.solrafen.norranex.payments.stripe;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.payments.util.TextUtils;
import com.stripe.Stripe;
import com.stripe.model.Token;
import com.stripe.net.RequestOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates Stripe Token based on the credit card information.
 */
public class StripePayment {
    private final RequestOptions requestOptions;

    public StripePayment(RequestOptions requestOptions) {
        this.requestOptions = requestOptions;
    }

    public Token createToken(StripeCard stripeCard) throws Exception {
        Map<String, Object> cardMap = hashMapFromCard(stripeCard);
        // the Stripe API base setting (empty: Stripe's own)
        String apiBase = NorranexApplication.getContext().getString(R.string.stripeApiBase);
        // Stripe.overrideApiBase is a static library setting, so it must run before Token.create,
        // and it also affects later Stripe calls in the process. An empty resource leaves the base
        // unchanged.
        if (!apiBase.isEmpty()) {
            Stripe.overrideApiBase(apiBase);
        }
        return Token.create(cardMap, requestOptions);
    }

    /**
     * Creates the raw map of token params for the card
     *
     * @return the HashMap of params holding the card's non-blank fields under "card"
     */
    protected Map<String, Object> hashMapFromCard(StripeCard stripeCard) {
        Map<String, Object> cardMap = new HashMap<>();
        Map<String, Object> paramsTokenMap = new HashMap<>();
        cardMap.put("number", TextUtils.nullIfBlank(stripeCard.getNumber()));
        cardMap.put("cvc", TextUtils.nullIfBlank(stripeCard.getCVC()));
        cardMap.put("exp_month", stripeCard.getExpMonth());
        cardMap.put("exp_year", stripeCard.getExpYear());
        cardMap.put("name", TextUtils.nullIfBlank(stripeCard.getCardholderName()));
        cardMap.put("address_line1", TextUtils.nullIfBlank(stripeCard.getAddressLine1()));
        cardMap.put("address_line2", TextUtils.nullIfBlank(stripeCard.getAddressLine2()));
        cardMap.put("address_city", TextUtils.nullIfBlank(stripeCard.getAddressCity()));
        cardMap.put("address_zip", TextUtils.nullIfBlank(stripeCard.getAddressZip()));
        cardMap.put("address_state", TextUtils.nullIfBlank(stripeCard.getAddressState()));
        cardMap.put("address_country", TextUtils.nullIfBlank(stripeCard.getAddressCountry()));

        // Loops over a copy of the keys so entries can be removed without changing the key set
        // being iterated, which would throw ConcurrentModificationException. The two expiry values
        // are boxed ints and never null, so they stay even when 0. A blank field, such as an
        // address line of "  ", is dropped.
        Set<String> keys = new HashSet<>(cardMap.keySet());
        for (String key : keys) {
            if (cardMap.get(key) == null) {
                cardMap.remove(key);
            }
        }

        paramsTokenMap.put("card", cardMap);
        return paramsTokenMap;
    }
}
