/*
 * Builds a StripeChargeService from a Stripe API key and the card and requestor it was given. Each
 * call to getChargeService makes fresh request options holding only that key and returns a new
 * service. Every service shares the same card and requestor objects.
 */
package com.solrafen.norranex.payments.stripe;

import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.payments.ChargeService;
import com.stripe.net.RequestOptions;

public class StripeChargeServiceFactory {
    private NewNorranexRequestor requestor;
    private final String apiKey;
    private final StripeCard stripeCard;

    public StripeChargeServiceFactory(String apiKey,
                                      StripeCard stripeCard,
                                      NewNorranexRequestor requestor) {
        this.apiKey = apiKey;
        this.stripeCard = stripeCard;
        this.requestor = requestor;
    }

    public ChargeService getChargeService() {
        RequestOptions requestOptions = new RequestOptions.RequestOptionsBuilder()
                .setApiKey(apiKey)
                .build();
        return new StripeChargeService(requestOptions, stripeCard, requestor);
    }
}
