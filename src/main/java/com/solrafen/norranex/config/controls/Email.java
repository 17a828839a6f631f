/*
 * A serializable record of an email address with its id and business id, all starting empty, which
 * getJson turns into a JSON object with the keys businessId, id and email.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Email implements Serializable {
    private String id = "";
    private String businessId = "";
    private String email = "";
    private static final String TAG = Email.class.getName();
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
    public void setEmail(String email) {
        this.email = email;
    }
    public String getEmail() {
        return email;
    }
    public JSONObject getJson(){
        JSONObject json = new JSONObject();
        // A JSONException is logged rather than thrown, so getJson always returns an object,
        // though it may lack the keys that follow a failed put.
        try {
            json.put("businessId", getBusinessId());
            json.put("id", getId());
            json.put("email", getEmail());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return json;
    }
}
