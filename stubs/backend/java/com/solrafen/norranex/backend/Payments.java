// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.solrafen.norranex.backend.BackendServer.ApiError;

/**
 * Payments: getTaxAndShippingAmount, makePayment, and the saved cards of each user (saveCard, editCard,
 * deleteSavedCard, getUserCards). Charges and saved cards go through the Stripe stand-in that
 * {@link #useStripe} names; with none, every charge is refused.
 * <p>
 * Tax and shipping are the app owner's rates ({@link #setTaxRate}, {@link #setShipping}), by country and
 * state, used when the app's paymentSettings have taxEnabled / shippingEnabled.
 */
public class Payments {

    /** A payment that went through. */
    public static class Order {
        public final String userId;
        public final String itemId;
        public final String description;
        public final String totalAmount;
        public final String subtotalAmount;
        public final String taxAmount;
        public final String shippingAmount;
        public final String currency;

        Order(Json.Params p) {
            userId = p.string("userId");
            itemId = p.string("itemId");
            description = p.string("description");
            totalAmount = p.string("totalAmount");
            subtotalAmount = p.string("subtotalAmount");
            taxAmount = p.string("taxAmount");
            shippingAmount = p.string("shippingAmount");
            currency = p.string("currency");
        }
    }

    private final BackendServer server;
    private final Map<String, BigDecimal> taxRates = new HashMap<>();
    private final Map<String, BigDecimal> shipping = new HashMap<>();
    private final Map<String, Map<String, StripeServer.Card>> cards = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private StripeServer stripe;

    Payments(BackendServer server) {
        this.server = server;
    }

    public synchronized void useStripe(StripeServer stripe) {
        this.stripe = stripe;
    }

    /** The tax in percent for the country (null: any) and state (null: any). */
    public synchronized void setTaxRate(String country, String state, String percent) {
        taxRates.put(country + "/" + state, new BigDecimal(percent));
    }

    /** The shipping amount for the country (null: any). */
    public synchronized void setShipping(String country, String amount) {
        shipping.put(country + "/null", new BigDecimal(amount));
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    /** @return the ids of the user's saved cards */
    public synchronized List<String> cardsOf(String userId) {
        return new ArrayList<>(userCards(userId).keySet());
    }

    /** amount, countryName, stateName → {"taxAmount", "shippingAmount"} */
    synchronized JsonObject getTaxAndShippingAmount(Json.Params p) {
        BigDecimal amount = new BigDecimal(p.required("amount"));
        JsonObject settings = server.getConfig().getAsJsonObject("paymentSettings");
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal shippingAmount = BigDecimal.ZERO;
        if (enabled(settings, "taxEnabled")) {
            tax = amount.multiply(rate(taxRates, p.string("countryName"), p.string("stateName")))
                    .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        }
        if (enabled(settings, "shippingEnabled")) {
            shippingAmount = rate(shipping, p.string("countryName"), null);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("taxAmount", tax.toPlainString());
        answer.addProperty("shippingAmount", shippingAmount.toPlainString());
        return answer;
    }

    /** Charges a new card (stripeToken) or a saved one (stripeCardId) the totalAmount. */
    synchronized JsonObject makePayment(Json.Params p) {
        String userId = p.required("userId");
        BigDecimal total = new BigDecimal(p.required("totalAmount"));
        String token = p.string("stripeToken");
        if (token != null) {
            checkCard(stripe == null ? null : stripe.useToken(token), "No such token: " + token);
        } else {
            checkCard(userCards(userId).get(p.required("stripeCardId")), "No such card: " + p.string("stripeCardId"));
        }
        if (stripe == null || !stripe.charge(total)) {
            throw new ApiError(402, 0, "Your card was declined.");
        }
        orders.add(new Order(p));
        return Json.result("value", "Success");
    }

    /** Saves the card of a token for the user → {"cardId": {"value"}} */
    synchronized JsonObject saveCard(Json.Params p) {
        String userId = p.required("userId");
        String token = p.required("stripeToken");
        StripeServer.Card card = checkCard(stripe == null ? null : stripe.useToken(token), "No such token: " + token);
        userCards(userId).put(card.id, card);
        JsonObject value = new JsonObject();
        value.addProperty("value", card.id);
        JsonObject answer = new JsonObject();
        answer.add("cardId", value);
        return answer;
    }

    synchronized JsonObject editCard(Json.Params p) {
        StripeServer.Card card = savedCard(p);
        card.expMonth = p.required("expirationMonth");
        card.expYear = p.required("expirationYear");
        card.name = value(p.string("cardholderName"));
        for (String part : new String[]{"Line1", "Line2", "City", "State", "Zip", "Country"}) {
            card.address.put(part.toLowerCase(), value(p.string("address" + part)));
        }
        return Json.result("value", "Success");
    }

    synchronized JsonObject deleteSavedCard(Json.Params p) {
        userCards(p.required("userId")).remove(savedCard(p).id);
        return Json.result("value", "Success");
    }

    /** → {"cards": {"card": [{id, last4, brand, expMonth, expYear, cardholderName, address..., defaultCard}]}}; the first card is the default */
    synchronized JsonObject getUserCards(Json.Params p) {
        JsonArray list = new JsonArray();
        for (StripeServer.Card card : userCards(p.required("userId")).values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", card.id);
            item.addProperty("last4", card.last4);
            item.addProperty("brand", card.brand);
            item.addProperty("expMonth", card.expMonth);
            item.addProperty("expYear", card.expYear);
            item.addProperty("cardholderName", card.name);
            item.addProperty("addressLine1", card.address.get("line1"));
            item.addProperty("addressLine2", card.address.get("line2"));
            item.addProperty("addressCity", card.address.get("city"));
            item.addProperty("addressState", card.address.get("state"));
            item.addProperty("addressZip", card.address.get("zip"));
            item.addProperty("addressCountry", card.address.get("country"));
            item.addProperty("defaultCard", list.size() == 0 ? 1 : 0);
            list.add(item);
        }
        JsonObject cardsJson = new JsonObject();
        cardsJson.add("card", list);
        JsonObject answer = new JsonObject();
        answer.add("cards", cardsJson);
        return answer;
    }

    private StripeServer.Card savedCard(Json.Params p) {
        String cardId = p.required("stripeCardId");
        return checkCard(userCards(p.required("userId")).get(cardId), "No such card: " + cardId);
    }

    private Map<String, StripeServer.Card> userCards(String userId) {
        Map<String, StripeServer.Card> list = cards.get(userId);
        if (list == null) {
            list = new LinkedHashMap<>();
            cards.put(userId, list);
        }
        return list;
    }

    private static StripeServer.Card checkCard(StripeServer.Card card, String message) {
        if (card == null) {
            throw new ApiError(404, 0, message);
        }
        return card;
    }

    /** The rate of the country and state, else of the country, else of anywhere, else none. */
    private static BigDecimal rate(Map<String, BigDecimal> rates, String country, String state) {
        for (String key : new String[]{country + "/" + state, country + "/null", "null/null"}) {
            if (rates.containsKey(key)) {
                return rates.get(key);
            }
        }
        return BigDecimal.ZERO;
    }

    private static boolean enabled(JsonObject settings, String name) {
        String value = settings == null ? null : Json.string(settings, name, null);
        return "true".equals(value) || "1".equals(value);
    }

    private static String value(String text) {
        return text == null ? "" : text;
    }
}
