// Stand-in for the app's backend (the "processor"): not part of the app; only for local runs and tests.
package com.solrafen.norranex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The deals (notifications) of the apps: getDeals(appId, start) answers
 * {"deals":{"total": n, "deal": [...]}} with the deals of the app from start, as SDealValue.getDealsFromJson
 * reads it: one deal is an object rather than an array of one, as in the XML-born JSON of the server.
 */
public class Deals {

    private final List<JsonObject> deals = new ArrayList<>();

    /** Adds a deal of the app (its config's "appId"). */
    public synchronized void add(String appId, String name, String text, String imageUrl) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = utc.format(new Date());
        JsonObject deal = new JsonObject();
        deal.addProperty("id", String.valueOf(deals.size() + 1));
        deal.addProperty("uid", String.valueOf(deals.size() + 1));
        deal.addProperty("appId", appId);
        deal.addProperty("userId", "");
        deal.addProperty("name", name);
        deal.addProperty("notificationText", text);
        deal.addProperty("notificationImage", imageUrl);
        deal.addProperty("notificationType", "deal");
        deal.addProperty("notificationURL", "");
        deal.addProperty("type", "deal");
        deal.addProperty("status", "active");
        deal.addProperty("createdTimestampUtc", now);
        deal.addProperty("updatedTimestampUtc", now);
        deal.addProperty("lastRunUtc", now);
        deal.addProperty("nextRunUtc", "");
        deal.addProperty("expirationDateUtc", "");
        deals.add(deal);
    }

    synchronized JsonObject getDeals(Json.Params p) {
        String appId = p.required("appId");
        JsonArray list = new JsonArray();
        int skip = p.integer("start", 0);
        for (JsonObject deal : deals) {
            if (appId.equals(deal.get("appId").getAsString()) && skip-- <= 0) {
                list.add(deal);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", list.size());
        if (list.size() == 1) {
            result.add("deal", list.get(0));
        } else if (list.size() > 1) {
            result.add("deal", list);
        }
        JsonObject answer = new JsonObject();
        answer.add("deals", result);
        return answer;
    }
}
