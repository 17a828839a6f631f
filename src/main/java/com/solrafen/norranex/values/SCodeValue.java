/*
 * Image value that also carries a QR flag, and serializes itself as a nested value object pairing
 * the code text with the image path.
 */
package com.solrafen.norranex.values;

import org.json.JSONException;
import org.json.JSONObject;

public class SCodeValue extends SImageValue {

    private boolean isQrCode;

    public static SCodeValue createEmpty() {
        SCodeValue codeValue = new SCodeValue();
        codeValue.setEmpty(true);
        return codeValue;
    }
    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("codeData", getTextValue());
        // A null path is written as an empty string, so the codeImage key is always present.
        value.put("codeImage", getPath() != null ? getPath() : "");
        jsonObject.put("value", value);
    }
    @Override
    public SCodeValue clone(final String newControlId) {
        SCodeValue cloned = new SCodeValue();
        copyTo(cloned);
        // The QR flag is set on the clone explicitly, after copyTo has run.
        cloned.setQrCode(isQrCode);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public boolean isQrCode() {
        return isQrCode;
    }

    public void setQrCode(boolean qrCode) {
        isQrCode = qrCode;
    }

}
