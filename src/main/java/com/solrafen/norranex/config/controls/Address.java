/*
 * Holds one postal address with its map coordinates and a distance text, and renders it two ways.
 * getJson puts every field into an org.json object under keys named after the fields. toString
 * joins the non-blank parts into one display line. String fields start empty and coordinates at
 * zero, so an address that was never filled in still gives a complete JSON object and an empty
 * line.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Serializable {
    private static final String TAG = Address.class.getName();

    private String id = "";
    private String businessId = "";
    private String street = "";
    private String city = "";
    private String region = "";
    private String postalCode = "";
    private String country = "";
    /**
     * Coordinates are plain doubles with no range check; a NaN or infinite value makes its JSON
     * put in getJson throw.
     */
    private double latitude;
    private double longitude;
    private String distance = "";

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

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet() {
        return street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }

    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("businessId", getBusinessId());
            json.put("city", getCity());
            json.put("country", getCountry());
            json.put("distance", getDistance());
            json.put("id", getId());
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("postalCode", getPostalCode());
            json.put("region", getRegion());
            json.put("street", getStreet());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return json;
    }

    /**
     * The address as one line: street, city, region postal code, country.
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (StringUtils.isNotBlank(street)) {
            parts.add(street.trim());
        }
        if (StringUtils.isNotBlank(city)) {
            parts.add(city.trim());
        }
        // Region and postal code share one part, joined by a space after each is trimmed. Region
        // "CA" with a blank postal code gives "CA ", which trims to "CA". When both are blank the
        // result is a single space, which is blank and is skipped.
        String regionAndCode = StringUtils.trimToEmpty(region) + " " + StringUtils.trimToEmpty(postalCode);
        if (StringUtils.isNotBlank(regionAndCode)) {
            parts.add(regionAndCode.trim());
        }
        if (StringUtils.isNotBlank(country)) {
            parts.add(country.trim());
        }
        // For street " 1 Main St ", empty city, region and postal code, and country "US", this
        // gives "1 Main St, US"; when every part is blank it gives an empty string.
        return StringUtils.join(parts, ", ");
    }
}
