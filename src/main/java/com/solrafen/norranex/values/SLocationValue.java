/*
 * Holds a geographic point with a description and turns it to and from text and JSON. Text uses a
 * "latitude,longitude" form that is written and read with the same decimal format, so toString
 * output can be fed back to setTextValue. For upload, the coordinates and address are written,
 * plus the map image path set by initializeDefault when the control's configuration asks for it.
 * Equality and hashing use only the two coordinates.
 */
package com.solrafen.norranex.values;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.utils.LocationUtils;

import java.text.DecimalFormat;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SLocationValue extends SImageValue {

    private static final String TAG = SLocationValue.class.getSimpleName();
    private double latitude;
    private double longitude;
    private String description;

    protected final void copyTo(SLocationValue target) {
        super.copyTo(target);
        target.latitude = latitude;
        target.longitude = longitude;
        target.description = description;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject object) throws JSONException {
        JSONObject object1 = new JSONObject();
        object.put("value", object1);
        object1.put("address", getDescription() != null ? getDescription() : "");
        object1.put("longitude", String.valueOf(getLongitude()));
        object1.put("latitude", String.valueOf(getLatitude()));
        // If the control lookup or the cast to LocationInput fails, the error is only logged and
        // mapImage is left out, while address and coordinates remain written.
        try {
            LocationInput inputCommon = (LocationInput) NorranexApplication.getConfig().getControlById(getControlId());
            String path = "";
            // Sends an empty string unless the control includes a map image and a non-blank path
            // exists.
            if (inputCommon.isIncludeMapImage() && StringUtils.isNotBlank(getPath())) {
                path = getPath();
            }
            object1.put("mapImage", path);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public SLocationValue() {
    }

    public SLocationValue(double latitude, double longitude, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SLocationValue clone(String controlId) {
        SLocationValue clone = new SLocationValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SLocationValue that = (SLocationValue) o;

        // Description and inherited fields are ignored, so two points with the same coordinates
        // but different addresses are equal.
        return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds each double's 64 bits into 32 by XOR of its halves, using only the fields equals
        // compares.
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String getTextValue() {
        return toString();
    }

    @Override
    public void setTextValue(String text) {
        if (!StringUtils.isEmpty(text)) {
            // Only the first two comma-separated parts are read; e.g. "52.5,13.4,x" sets latitude
            // 52.5 and longitude 13.4.
            String[] cors = text.split(",");
            if (cors.length >= 2) {
                DecimalFormat format = getDecimalFormat();

                try {
                    latitude = format.parse(cors[0]).doubleValue();
                    longitude = format.parse(cors[1]).doubleValue();
                    // Returning here skips clear; every other path, including empty text, too few
                    // parts or a parse error, resets the point.
                    return;
                } catch (ParseException e) {
                    Log.e(TAG, "Can't parse location from string", e);
                }
            }
        }
        // A failure on longitude after latitude parsed still ends here, so latitude is zeroed
        // again.
        clear();
    }

    private void clear() {
        longitude = 0;
        latitude = 0;
        super.setTextValue("");
    }

    @Override
    public String toString() {
        String result = "";
        // A point with either coordinate exactly 0 prints as "", e.g. latitude 0 and longitude 10
        // give "".
        if (longitude != 0 && latitude != 0) {
            DecimalFormat format = getDecimalFormat();
            result = format.format(latitude) + "," + format.format(longitude);
        }
        return result;
    }

    private DecimalFormat getDecimalFormat() {
        DecimalFormat format = com.solrafen.norranex.utils.StringUtils.createFormatWithDecimalSeparator("###.######");

        return format;
    }

    public static SLocationValue createEmpty() {
        SLocationValue value = new SLocationValue();
        value.setEmpty(true);
        return value;
    }

    public void initializeDefault() {
        // Stores the map image URL built for these coordinates and this control as the path, which
        // addValueFieldToJSON may send as mapImage.
        String url = LocationUtils.getMapImageUrl(getLatitude(), getLongitude(), getControlId());
        setPath(url);
    }

}
