package com.solrafen.norranex.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

/**
 * Stops the location tracking into a datasource, and submits the form if asked to.
 * The viewing mode ("Hidden" or "Disabled") says how the button looks while it has nothing to do.
 */
public class StopTrackingButton extends NorranexButton {
    private int datasourceId = -1;
    private boolean needSubmitForm = false;
    private String viewingMode = "";

    public StopTrackingButton(NorranexButton button) {
        super(button);
    }

    public void fromJson(JsonObject json, Config config) {
        if (json.has("submitForm")) {
            needSubmitForm = json.get("submitForm").getAsInt() == 1;
        }
        if (json.has("viewingMode")) {
            viewingMode = json.get("viewingMode").getAsString();
        }
    }

    public int getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(int datasourceId) {
        this.datasourceId = datasourceId;
    }

    public boolean isNeedSubmitForm() {
        return needSubmitForm;
    }

    public String getViewingMode() {
        return viewingMode;
    }
}
