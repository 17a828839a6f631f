/*
 * Record of a deal notification, stored as plain string fields and built either from a Gson JSON
 * response or from an XML notification payload. getDealsFromJson walks the deals wrapper and
 * passes each deal object to jsonToDeal. GetFromNotificationInfo reads deals under the info/deal
 * path with XMLWrapper and keeps only the first. copyTo and clone duplicate every field, so they
 * must stay in step with the field list.
 */
package com.solrafen.norranex.values;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SDealValue extends SValue {

    /**
     * Every field starts as an empty string, so a deal built without input has no null fields
     * until a setter receives null.
     */
    private String appId = "";
    private String createdTimestampUtc = "";
    private String expirationDateUtc = "";
    private String id = "";
    private String lastRunUtc = "";
    private String name = "";
    private String nextRunUtc = "";
    private String notificationImage = "";
    private String notificationText = "";
    private String notificationType = "";
    private String notificationURL = "";
    private String status = "";
    private String type = "";
    private String uid = "";
    private String unread = "";
    private String updatedTimestampUtc = "";
    private String userId = "";

    public SDealValue() {
        super();
    }

    public SDealValue(String controlId) {
        super(controlId);
    }

    /**
     * Copies the base state and then every deal field, one by one. A new field must be added here,
     * or clones will drop it.
     */
    protected final void copyTo(SDealValue other) {
        super.copyTo(other);
        other.appId = appId;
        other.id = id;
        other.createdTimestampUtc = createdTimestampUtc;
        other.expirationDateUtc = expirationDateUtc;
        other.lastRunUtc = lastRunUtc;
        other.name = name;
        other.nextRunUtc = nextRunUtc;
        other.notificationImage = notificationImage;
        other.notificationText = notificationText;
        other.notificationType = notificationType;
        other.notificationURL = notificationURL;
        other.status = status;
        other.type = type;
        other.uid = uid;
        other.unread = unread;
        other.updatedTimestampUtc = updatedTimestampUtc;
        other.userId = userId;
    }

    /**
     * Produces a new deal with all fields copied and only the control id changed.
     */
    @Override
    public SDealValue clone(final String newControlId) {
        SDealValue cloned = new SDealValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }


    /**
     *
     * Setters and getters
     *
     */

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setCreatedTimestampUtc(String createdTimestampUtc) {
        this.createdTimestampUtc = createdTimestampUtc;
    }

    public String getCreatedTimestampUtc() {
        return createdTimestampUtc;
    }

    public void setExpirationDateUtc(String expirationDateUtc) {
        this.expirationDateUtc = expirationDateUtc;
    }

    public String getExpirationDateUtc() {
        return expirationDateUtc;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setLastRunUtc(String lastRunUtc) {
        this.lastRunUtc = lastRunUtc;
    }

    public String getLastRunUtc() {
        return lastRunUtc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setNextRunUtc(String nextRunUtc) {
        this.nextRunUtc = nextRunUtc;
    }

    public String getNextRunUtc() {
        return nextRunUtc;
    }

    public void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationURL(String notificationURL) {
        this.notificationURL = notificationURL;
    }

    public String getNotificationURL() {
        return notificationURL;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUnread(String unread) {
        this.unread = unread;
    }

    public String getUnread() {
        return unread;
    }

    public void setUpdatedTimestampUtc(String updatedTimestampUtc) {
        this.updatedTimestampUtc = updatedTimestampUtc;
    }

    public String getUpdatedTimestampUtc() {
        return updatedTimestampUtc;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }






    /**
     * Reads each field by its exact key. Every key except unread must be present, because get
     * returns null for an absent key and calling getAsString on that null throws a
     * NullPointerException.
     */
    public static SDealValue jsonToDeal(JsonObject obj) {

        // A fresh deal with no control id, filled field by field below.
        SDealValue deal = new SDealValue();

        deal.setAppId(obj.get("appId").getAsString());
        deal.setCreatedTimestampUtc(obj.get("createdTimestampUtc").getAsString());
        deal.setExpirationDateUtc(obj.get("expirationDateUtc").getAsString());
        deal.setId(obj.get("id").getAsString());
        deal.setLastRunUtc(obj.get("lastRunUtc").getAsString());
        deal.setName(obj.get("name").getAsString());
        deal.setNextRunUtc(obj.get("nextRunUtc").getAsString());
        deal.setNotificationImage(obj.get("notificationImage").getAsString());
        deal.setNotificationText(obj.get("notificationText").getAsString());
        deal.setNotificationType(obj.get("notificationType").getAsString());
        deal.setNotificationURL(obj.get("notificationURL").getAsString());
        deal.setStatus(obj.get("status").getAsString());
        deal.setType(obj.get("type").getAsString());
        deal.setUid(obj.get("uid").getAsString());

        // unread is optional: when it is absent, the deal keeps its empty-string default.
        if(obj.get("unread") != null)
            deal.setUnread(obj.get("unread").getAsString());

        deal.setUpdatedTimestampUtc(obj.get("updatedTimestampUtc").getAsString());
        deal.setUserId(obj.get("userId").getAsString());

        return deal;
    }

    /**
     * Expects an object of the form {deals: {total: n, deal: ...}} and returns the parsed deals in
     * source order, or an empty list when deal is absent.
     */
    public static List<SDealValue> getDealsFromJson(String jsonString) {

        List<SDealValue> deals = new ArrayList<>();

        JsonParser parser = new JsonParser();
        // Malformed input makes the parser throw JsonSyntaxException rather than return an empty
        // list.
        JsonElement el = parser.parse(jsonString);

        // total decides the shape of deal: above 1 it is read as an array, otherwise as a single
        // object. A missing deals or total key throws.
        int dealsCount = el.getAsJsonObject().get("deals").getAsJsonObject().get("total").getAsInt();

        JsonElement dealsEl = el.getAsJsonObject().get("deals").getAsJsonObject().get("deal");

        if (dealsEl != null) {

            // For example, total 3 with a three-element array yields three deals. The loop bound
            // is the array size, not total.
            if (dealsCount > 1) {
                JsonArray jArr = dealsEl.getAsJsonArray();

                for (int i = 0; i < jArr.size(); ++i) {
                    JsonObject obj = jArr.get(i).getAsJsonObject();
                    deals.add(SDealValue.jsonToDeal(obj));
                }

            } else {
                // With total 0 or 1, a present deal must be an object, and it yields a one-element
                // list.
                JsonObject obj = dealsEl.getAsJsonObject();
                deals.add(SDealValue.jsonToDeal(obj));
            }
        }

        return deals;
    }


    /**
     * Parses the XML notification and returns the first deal found under info/deal, or a fresh
     * deal with all-empty fields when nothing parses.
     */
    public static SDealValue GetFromNotificationInfo(String info)
    {
        SDealValue[] deals;


        SDealValue deal = new SDealValue();

        // Each rule maps a key to itself. The app id uses the lowercase key appid here, unlike
        // appId in the JSON path.
        Map<String, String> notRules = new HashMap<>();
        notRules.put("appid", "appid");
        notRules.put("createdTimestampUtc", "createdTimestampUtc");
        notRules.put("uid", "uid");
        notRules.put("id", "id");
        notRules.put("lastRunUtc", "lastRunUtc");
        notRules.put("name", "name");
        notRules.put("nextRunUtc", "nextRunUtc");
        notRules.put("notificationImage", "notificationImage");
        notRules.put("notificationText", "notificationText");
        notRules.put("notificationType", "notificationType");
        notRules.put("status", "status");
        notRules.put("type", "type");
        notRules.put("updatedTimestampUtc", "updatedTimestampUtc");
        notRules.put("userId", "userId");
        notRules.put("expirationDateUtc", "expirationDateUtc");
        notRules.put("notificationURL", "notificationURL");
        notRules.put("unread", "unread");


        // Each element is read below as a string map keyed by the rule names.
        ArrayList<Map> parsedData = XMLWrapper.parseXml(info, "info/deal", notRules);

        // Every parsed deal is built into this array, but only its first element is returned.
        deals = new SDealValue[parsedData.size()];
        Iterator it = parsedData.iterator();

        int i = 0;
        while (it.hasNext()) {
            HashMap<String, String> value = (HashMap<String, String>)it.next();

            SDealValue d = new SDealValue();


            // HashMap.get returns null for a key the map lacks, so an absent element replaces the
            // empty-string default with null.
            d.setAppId(value.get("appid"));
            d.setCreatedTimestampUtc(value.get("createdTimestampUtc"));
            d.setExpirationDateUtc(value.get("expirationDateUtc"));
            d.setId(value.get("id"));
            d.setLastRunUtc(value.get("lastRunUtc"));
            d.setName(value.get("name"));
            d.setNextRunUtc(value.get("nextRunUtc"));
            d.setNotificationImage(value.get("notificationImage"));
            d.setNotificationText(value.get("notificationText"));
            d.setNotificationType(value.get("notificationType"));
            d.setNotificationURL(value.get("notificationURL"));
            d.setStatus(value.get("status"));
            d.setType(value.get("type"));
            d.setUid(value.get("uid"));
            d.setUnread(value.get("unread"));
            d.setUpdatedTimestampUtc(value.get("updatedTimestampUtc"));
            d.setUserId(value.get("userId"));


            // i tracks the array slot in iteration order, so the deals stay in document order.
            deals[i] = d;

            ++i;
        }

        // With no parsed entries, the blank deal created above is returned instead of null.
        if (deals.length > 0)
            deal = deals[0];

        return deal;
    }

}
