// Stand-in for Stripe's API: not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain stand-in for Stripe's API, which the app's stripe-java client calls to make a card token
 * (POST /v1/tokens, card[...] form fields) at the app's stripeApiBase setting
 * (res/values/stripe_settings.xml, http://127.0.0.1:8767). The backend stand-in charges through it
 * ({@link Payments#useStripe}).
 * <p>
 * It refuses every card ("card_declined") until a test's own call {@link #setAccepting(boolean)} makes it
 * accept; then a token is made for the card and can be used once, to charge or to save the card.
 */
public class StripeServer {

    /** The card a token was made for, as Stripe describes it. */
    static class Card {
        String id;
        String last4;
        String brand;
        String expMonth;
        String expYear;
        String name;
        final Map<String, String> address = new HashMap<>();
    }

    private final HttpServer httpServer;
    private final Map<String, Card> tokens = new HashMap<>();
    private boolean accepting;
    private int nextId = 1;

    private StripeServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/v1/tokens", this::handleToken);
    }

    /** @param port 0 for any free port */
    public static StripeServer start(int port) throws IOException {
        StripeServer server = new StripeServer(port);
        server.httpServer.start();
        return server;
    }

    /** The API base for the client (without /v1). */
    public void stop() {
        httpServer.stop(0);
    }

    /** Whether cards are accepted (tokens made, charges made); refused until set. */
    public synchronized void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    /** @return the card of an unused token, which is used up now, or null */
    synchronized Card useToken(String tokenId) {
        return tokens.remove(tokenId);
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        JsonObject card = BackendServer.parseQuery(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JsonObject answer;
        int status;
        synchronized (this) {
            if (!accepting) {
                status = 402;
                answer = error("card_error", "card_declined", "Your card was declined.");
            } else {
                Card made = makeCard(card);
                String tokenId = "tok_" + nextId++;
                tokens.put(tokenId, made);
                status = 200;
                answer = token(tokenId, made);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Card makeCard(JsonObject fields) {
        String number = Json.string(fields, "card[number]", "");
        Card card = new Card();
        card.id = "card_" + nextId++;
        card.last4 = number.length() > 4 ? number.substring(number.length() - 4) : number;
        card.brand = brand(number);
        card.expMonth = Json.string(fields, "card[exp_month]", "");
        card.expYear = Json.string(fields, "card[exp_year]", "");
        card.name = Json.string(fields, "card[name]", "");
        for (String part : new String[]{"line1", "line2", "city", "state", "zip", "country"}) {
            card.address.put(part, Json.string(fields, "card[address_" + part + "]", ""));
        }
        return card;
    }

    /** The brand by the number's first digits, as Stripe names it. */
    private static String brand(String number) {
        if (number.startsWith("34") || number.startsWith("37")) {
            return "American Express";
        } else if (number.startsWith("4")) {
            return "Visa";
        } else if (number.matches("(5[1-5]|2[2-7]).*")) {
            return "MasterCard";
        } else if (number.matches("(6011|65|64[4-9]|622).*")) {
            return "Discover";
        } else if (number.startsWith("35")) {
            return "JCB";
        } else if (number.matches("(30[0-5]|36|38).*")) {
            return "Diners Club";
        }
        return "Unknown";
    }

    private static JsonObject token(String tokenId, Card card) {
        JsonObject cardJson = new JsonObject();
        cardJson.addProperty("id", card.id);
        cardJson.addProperty("object", "card");
        cardJson.addProperty("last4", card.last4);
        cardJson.addProperty("brand", card.brand);
        cardJson.addProperty("exp_month", Integer.parseInt(card.expMonth.isEmpty() ? "0" : card.expMonth));
        cardJson.addProperty("exp_year", Integer.parseInt(card.expYear.isEmpty() ? "0" : card.expYear));
        JsonObject token = new JsonObject();
        token.addProperty("id", tokenId);
        token.addProperty("object", "token");
        token.addProperty("type", "card");
        token.addProperty("livemode", false);
        token.addProperty("used", false);
        token.addProperty("created", System.currentTimeMillis() / 1000);
        token.add("card", cardJson);
        return token;
    }

    private static JsonObject error(String type, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    /** @return whether a charge of the amount goes through */
    synchronized boolean charge(BigDecimal amount) {
        return accepting && amount.signum() > 0;
    }
}
