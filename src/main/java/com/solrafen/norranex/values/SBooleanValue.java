/*
 * A checked/unchecked value whose stored text mirrors the state as "true" or "false". When written
 * to JSON, it exports the owning control's configured yes or no value instead.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.Control;

import org.json.JSONException;
import org.json.JSONObject;

public class SBooleanValue extends STwoStateValue {

    public SBooleanValue() {
        super();
    }

    public SBooleanValue(String newControlId) {
        super(newControlId);
    }

    @Override
    public void setChecked(boolean hasChecked) {
        super.setChecked(hasChecked);
        String text = hasChecked ? "true" : "false";
        // Calls the base setter directly, because this class's setTextValue calls setChecked and
        // the two would recurse without end.
        super.setTextValue(text);
    }

    @Override
    public void setTextValue(String value) {
        // Only "true" in any letter case checks the box; null, "" or "yes" all give unchecked.
        boolean isChecked = parseChecked(value);
        setChecked(isChecked);
    }

    public static SBooleanValue createEmpty() {
        SBooleanValue val = new SBooleanValue();
        val.setEmpty(true);
        return val;
    }

    @Override
    public SBooleanValue clone(String newControlId) {
        SBooleanValue cloned = new SBooleanValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    private boolean parseChecked(String s) {
        return "true".equalsIgnoreCase(s);
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // Stays "" when no config is loaded or the control id does not resolve to a BooleanInput,
        // so the "value" key is always written.
        String value = "";
        Config config = NorranexApplication.getConfig();
        if (config != null) {
            Control control = config.getControlById(getControlId());
            if (control != null && control instanceof BooleanInput) {
                if (isChecked()) {
                    value = ((BooleanInput) control).getYesValue();
                } else {
                    value = ((BooleanInput) control).getNoValue();
                }
            }
        }
        jsonObject.put("value", value);
    }

}
