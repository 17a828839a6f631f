// Stand-in for Google's Places web service and web search service: not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * What the app's utils/GoogleLocalSearch asks Google for, at the app's googleSearchBase setting
 * (res/values/google_search_settings.xml), answered in Google's JSON from the businesses that {@link Places}
 * keeps (of all nearby controls); the backend stand-in serves it on its own port.
 * <ul>
 * <li>GET /maps/api/place/nearbysearch/json?location=lat,lng&amp;rankby=distance&amp;keyword=...: the businesses
 * whose name, description, street or city hold every word of the keyword, nearest first:
 * {"status": "OK"|"ZERO_RESULTS"|"INVALID_REQUEST", "results": [{"place_id", "reference", "name", "icon",
 * "vicinity", "geometry": {"location": {"lat", "lng"}}}]}</li>
 * <li>GET /maps/api/place/details/json?reference=...: {"status": "OK"|"NOT_FOUND", "result":
 * {"address_components", "formatted_address", "formatted_phone_number", "website"}}</li>
 * <li>GET /ajax/services/search/web?v=1.0&amp;rsz=&amp;start=&amp;q=...: the businesses with a web site that hold
 * every word of the query ("site:host" keeps the sites of that host), {"responseStatus": 200,
 * "responseData": {"results": [{"url", "unescapedUrl", "visibleUrl", "title", "titleNoFormatting",
 * "content"}], "cursor": {"estimatedResultCount"}}}; rsz results (at most 8, else 4) from start</li>
 * </ul>
 */
class GoogleSearch {

    static final String PLACES_PATH = "/maps/api/place/";
    static final String WEB_SEARCH_PATH = "/ajax/services/search/web";

    private final Places places;

    GoogleSearch(Places places) {
        this.places = places;
    }

    void handlePlaces(HttpExchange exchange) throws IOException {
        JsonObject params = query(exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath().substring(PLACES_PATH.length());
        JsonObject answer;
        if ("nearbysearch/json".equals(path)) {
            answer = nearbySearch(params);
        } else if ("details/json".equals(path)) {
            answer = details(params);
        } else {
            answer = status("INVALID_REQUEST");
        }
        respond(exchange, answer);
    }

    void handleWebSearch(HttpExchange exchange) throws IOException {
        JsonObject params = query(exchange.getRequestURI());
        String site = null;
        List<String> words = new ArrayList<>();
        for (String word : words(Json.string(params, "q", ""))) {
            if (word.startsWith("site:")) {
                site = host(word.substring("site:".length()));
            } else {
                words.add(word);
            }
        }
        // Results follow the order of places.allBusinesses() with plain substring matching, where
        // Google's web search ranks its results.
        List<Places.Business> found = new ArrayList<>();
        for (Places.Business business : places.allBusinesses()) {
            if (!business.website.isEmpty() && (site == null || site.isEmpty() || host(business.website).endsWith(site))
                    && matches(business, words)) {
                found.add(business);
            }
        }
        int size = Math.min(8, Integer.parseInt(Json.string(params, "rsz", "4")));
        int start = Math.min(Integer.parseInt(Json.string(params, "start", "0")), found.size());
        JsonArray results = new JsonArray();
        for (Places.Business business : found.subList(start, Math.min(found.size(), start + size))) {
            JsonObject result = new JsonObject();
            result.addProperty("GsearchResultClass", "GwebSearch");
            result.addProperty("unescapedUrl", business.website);
            result.addProperty("url", business.website);
            result.addProperty("visibleUrl", host(business.website));
            result.addProperty("title", business.name);
            result.addProperty("titleNoFormatting", business.name);
            result.addProperty("content", business.description);
            results.add(result);
        }
        JsonObject cursor = new JsonObject();
        cursor.addProperty("estimatedResultCount", String.valueOf(found.size()));
        JsonObject data = new JsonObject();
        data.add("results", results);
        data.add("cursor", cursor);
        JsonObject answer = new JsonObject();
        answer.add("responseData", data);
        answer.addProperty("responseStatus", 200);
        respond(exchange, answer);
    }

    private JsonObject nearbySearch(JsonObject params) {
        String[] location = Json.string(params, "location", "").split(",");
        String keyword = Json.string(params, "keyword", "");
        // Only keyword is accepted here; Google's rankby=distance search also accepts name or type
        // in place of keyword.
        if (location.length != 2 || keyword.trim().isEmpty()) {
            return status("INVALID_REQUEST");
        }
        List<Places.Business> found = new ArrayList<>();
        for (Places.Business business : places.allBusinesses()) {
            if (matches(business, words(keyword))) {
                found.add(business);
            }
        }
        // The stub always sorts nearest first, ignoring rankby and radius, and returns every match
        // in one answer, where Google's Nearby Search gives at most 20 per page with a
        // next_page_token.
        found.sort(Comparator.comparingDouble(b -> Places.distance(b, location[0].trim(), location[1].trim())));
        JsonArray results = new JsonArray();
        for (Places.Business business : found) {
            JsonObject result = place(business);
            // Google gives an icon URL here; the stub sends an empty string.
            result.addProperty("icon", "");
            result.addProperty("vicinity", business.street + ", " + business.city);
            results.add(result);
        }
        JsonObject answer = status(found.isEmpty() ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return answer;
    }

    private JsonObject details(JsonObject params) {
        String reference = Json.string(params, "reference", Json.string(params, "placeid", ""));
        for (Places.Business business : places.allBusinesses()) {
            if (String.valueOf(business.id).equals(reference)) {
                JsonObject result = place(business);
                JsonArray components = new JsonArray();
                components.add(component(business.street, "route"));
                components.add(component(business.city, "locality"));
                result.add("address_components", components);
                result.addProperty("formatted_address", business.street + ", " + business.city);
                result.addProperty("formatted_phone_number", business.phone);
                if (!business.website.isEmpty()) {
                    result.addProperty("website", business.website);
                }
                JsonObject answer = status("OK");
                answer.add("result", result);
                return answer;
            }
        }
        return status("NOT_FOUND");
    }

    private static JsonObject place(Places.Business business) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", business.latitude);
        location.addProperty("lng", business.longitude);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject place = new JsonObject();
        place.addProperty("place_id", String.valueOf(business.id));
        // Both IDs carry the business id, so details finds a business by either one; in Google's
        // API place_id and reference are different strings.
        place.addProperty("reference", String.valueOf(business.id));
        place.addProperty("name", business.name);
        place.add("geometry", geometry);
        return place;
    }

    private static JsonObject component(String name, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        JsonObject component = new JsonObject();
        component.addProperty("long_name", name);
        component.addProperty("short_name", name);
        component.add("types", types);
        return component;
    }

    private static boolean matches(Places.Business business, List<String> words) {
        String text = (business.name + " " + business.description + " " + business.street + " " + business.city).toLowerCase(Locale.US);
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.US).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** "http://www.example.com/menu" -&gt; "example.com" */
    private static String host(String site) {
        String host = site.toLowerCase(Locale.US).replaceFirst("^[a-z]+://", "").replaceFirst("[/:?#].*$", "");
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static JsonObject status(String status) {
        JsonObject answer = new JsonObject();
        answer.add("html_attributions", new JsonArray());
        answer.addProperty("status", status);
        return answer;
    }

    private static JsonObject query(URI uri) throws IOException {
        return BackendServer.parseQuery(uri.getRawQuery() == null ? "" : uri.getRawQuery());
    }

    private static void respond(HttpExchange exchange, JsonObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
