/*
 * Extends SFileValue with a thumbnail and writes its JSON value as a nested object of media and
 * thumbnail URLs. clone builds a fresh instance and copies the thumbnail plus whatever the
 * SFileValue copyTo overload copies.
 */
package com.solrafen.norranex.values;

import org.json.JSONException;
import org.json.JSONObject;

public class SVideoValue extends SFileValue {

    private String thumbnail;

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONObject value = new JSONObject();
        // A null path or thumbnail becomes an empty string: with path null and thumbnail "t.jpg",
        // the value is {"mediaUrl": "", "thumbnailUrl": "t.jpg"}.
        value.put("mediaUrl", getPath() != null ? getPath() : "");
        value.put("thumbnailUrl", getThumbnail() != null ? getThumbnail() : "");
        jsonObject.put("value", value);
    }

    protected final void copyTo(SVideoValue copyTo) {
        copyTo.thumbnail = this.thumbnail;
        super.copyTo(copyTo);
    }

    public static SVideoValue createEmpty(){
        SVideoValue empty = new SVideoValue();
        empty.setEmpty(true);
        return empty;
    }

    public SVideoValue() {
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    @Override
    public SVideoValue clone(String newControlId) {
        SVideoValue clone = new SVideoValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
