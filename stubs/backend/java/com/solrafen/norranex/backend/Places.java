// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Nearby businesses, their categories and their reviews, kept per control (businesses, categories) and
 * per store (reviews: the store's name and point):
 * <ul>
 * <li>getNearbyCategories(controlId): XML, as Category.getCategoriesFromXml reads it,
 * &lt;categories&gt;&lt;category&gt;&lt;name/&gt;&lt;query/&gt;&lt;icon/&gt;&lt;/category&gt;...&lt;/categories&gt;</li>
 * <li>getBusinesses(controlId, start, pageSize, latitude, longitude): XML, as BusinessXMLParser reads it,
 * &lt;businesses&gt;&lt;total/&gt;&lt;business&gt;...&lt;/business&gt;...&lt;/businesses&gt;, nearest to the point first</li>
 * <li>getReviews(storeName, latitude, longitude, start = page number): {"reviews": {"total", "averageRating",
 * "review": [{"date", "rating", "text", "user": {"email", "id", "locationName", "name"}}]}}, pages of
 * {@value #REVIEWS_PAGE}, newest first, as JsonResponseParser.parseReviews reads it</li>
 * <li>addReview(userId, rating, text, storeName, latitude, longitude): {"review": {...}} (isAddReviewSuccess)</li>
 * </ul>
 */
public class Places {

    static final int REVIEWS_PAGE = 10;
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final Users users;
    private final Map<String, List<String[]>> categories = new HashMap<>();
    private final Map<String, List<Business>> businesses = new HashMap<>();
    private final Map<String, List<JsonObject>> reviews = new HashMap<>();
    private int nextId = 1;

    Places(Users users) {
        this.users = users;
    }

    /** A business the server keeps for a nearby control. */
    static class Business {
        final int id;
        final String name;
        final String description;
        final String street;
        final String city;
        final double latitude;
        final double longitude;
        final String phone;
        final String website;

        Business(int id, String name, String description, String street, String city, double latitude, double longitude, String phone,
                 String website) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.street = street;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
            this.phone = phone;
            this.website = website;
        }
    }

    public synchronized void addCategory(String controlId, String name, String query) {
        list(categories, controlId).add(new String[]{name, query});
    }

    public synchronized void addBusiness(String controlId, String name, String description, String street, String city,
                                         double latitude, double longitude, String phone) {
        addBusiness(controlId, name, description, street, city, latitude, longitude, phone, "");
    }

    /** @param website the business's web site, found by the web search stand-in ({@link GoogleSearch}) */
    public synchronized void addBusiness(String controlId, String name, String description, String street, String city,
                                         double latitude, double longitude, String phone, String website) {
        list(businesses, controlId).add(new Business(nextId++, name, description, street, city, latitude, longitude, phone, website));
    }

    /** @return the businesses of all controls */
    synchronized List<Business> allBusinesses() {
        List<Business> all = new ArrayList<>();
        for (List<Business> ofControl : businesses.values()) {
            all.addAll(ofControl);
        }
        return all;
    }

    /** Keeps a review of the store at the point, by the author. */
    public synchronized void addReview(String storeName, double latitude, double longitude, String author, int rating, String text) {
        JsonObject user = new JsonObject();
        user.addProperty("id", "0");
        user.addProperty("name", author);
        user.addProperty("email", "");
        user.addProperty("locationName", "");
        list(reviews, storeKey(storeName, latitude, longitude)).add(0, review(user, rating, text));
    }

    synchronized String getNearbyCategories(Json.Params p) {
        StringBuilder xml = new StringBuilder("<categories>");
        for (String[] category : list(categories, p.required("controlId"))) {
            xml.append("<category>").append(element("name", category[0])).append(element("query", category[1]))
                    .append(element("icon", "")).append("</category>");
        }
        return xml.append("</categories>").toString();
    }

    synchronized String getBusinesses(Json.Params p) {
        List<Business> found = new ArrayList<>(list(businesses, p.required("controlId")));
        final String latitude = p.string("latitude");
        final String longitude = p.string("longitude");
        final boolean hasPoint = latitude != null && longitude != null;
        if (hasPoint) {
            found.sort(Comparator.comparingDouble(b -> distance(b, latitude, longitude)));
        }
        int start = Math.min(p.integer("start", 0), found.size());
        int end = (int) Math.min(found.size(), (long) start + p.integer("pageSize", Integer.MAX_VALUE));
        StringBuilder xml = new StringBuilder("<businesses>").append(element("total", String.valueOf(found.size())));
        for (Business business : found.subList(start, end)) {
            xml.append("<business>")
                    .append(element("id", String.valueOf(business.id)))
                    .append(element("appId", p.string("appId") == null ? "" : p.string("appId")))
                    .append(element("name", business.name))
                    .append(element("url", business.website))
                    .append(element("logo", ""))
                    .append(element("description", business.description))
                    .append("<phones><phone>").append(element("id", String.valueOf(business.id)))
                    .append(element("businessId", String.valueOf(business.id))).append(element("number", business.phone))
                    .append(element("type", "work")).append("</phone></phones>")
                    .append("<addresses><address>").append(element("id", String.valueOf(business.id)))
                    .append(element("businessId", String.valueOf(business.id)))
                    .append(element("street", business.street)).append(element("city", business.city))
                    .append(element("region", "")).append(element("postalCode", "")).append(element("country", ""))
                    .append(element("latitude", String.valueOf(business.latitude)))
                    .append(element("longitude", String.valueOf(business.longitude)))
                    .append(element("distance", hasPoint ? String.format(Locale.US, "%.2f", distance(business, latitude, longitude)) : ""))
                    .append("</address></addresses>")
                    .append("</business>");
        }
        return xml.append("</businesses>").toString();
    }

    synchronized JsonObject getReviews(Json.Params p) {
        List<JsonObject> all = list(reviews, storeKey(p.required("storeName"), number(p, "latitude"), number(p, "longitude")));
        int from = Math.min(p.integer("start", 0) * REVIEWS_PAGE, all.size());
        JsonArray page = new JsonArray();
        double sum = 0;
        for (JsonObject review : all) {
            sum += review.get("rating").getAsDouble();
        }
        for (JsonObject review : all.subList(from, Math.min(all.size(), from + REVIEWS_PAGE))) {
            page.add(review);
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", all.size());
        result.addProperty("averageRating", all.isEmpty() ? 0 : sum / all.size());
        result.add("review", page);
        JsonObject answer = new JsonObject();
        answer.add("reviews", result);
        return answer;
    }

    synchronized JsonObject addReview(Json.Params p) {
        JsonObject user = users.userJson(Integer.parseInt(p.required("userId")));
        JsonObject author = new JsonObject();
        author.addProperty("id", user.get("id").getAsString());
        author.addProperty("name", user.get("name").getAsString());
        author.addProperty("email", user.get("email").getAsString());
        author.addProperty("locationName", "");
        JsonObject review = review(author, Math.round(Float.parseFloat(p.required("rating"))), p.required("text"));
        list(reviews, storeKey(p.required("storeName"), number(p, "latitude"), number(p, "longitude"))).add(0, review);
        JsonObject answer = new JsonObject();
        answer.add("review", review);
        return answer;
    }

    private static JsonObject review(JsonObject user, int rating, String text) {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject review = new JsonObject();
        review.addProperty("date", format.format(new Date()));
        review.addProperty("rating", String.valueOf(rating));
        review.addProperty("text", text);
        review.add("user", user);
        return review;
    }

    private static double number(Json.Params p, String name) {
        return Double.parseDouble(p.required(name));
    }

    private static String storeKey(String name, double latitude, double longitude) {
        return String.format(Locale.US, "%s|%.5f|%.5f", name, latitude, longitude);
    }

    /** Great-circle distance, in kilometers. */
    static double distance(Business business, String latitude, String longitude) {
        double lat1 = Math.toRadians(Double.parseDouble(latitude));
        double lat2 = Math.toRadians(business.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(business.longitude - Double.parseDouble(longitude));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String element(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        List<T> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }
}
