/*
 * Holds one phone entry of a business (its id, owning business id, number and type) as
 * Serializable string fields that start empty, and turns it into an org.json object through
 * getJson.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Phone implements Serializable {
    private static final String TAG = Phone.class.getName();

    private String id = "";
    private String businessId = "";
    private String number = "";
    private String type = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Builds a new object with the keys businessId, id, number and type on each call. If a put
     * throws JSONException, the message is logged and the object is returned with only the keys
     * put before the failure.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("businessId", getBusinessId());
            json.put("id", getId());
            json.put("number", getNumber());
            json.put("type", getType());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return json;
    }
}
