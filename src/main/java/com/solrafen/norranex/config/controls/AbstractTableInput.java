/*
 * A table form input whose view lives under "tableInputView". The inherited parse reads its label,
 * title and cell controls, and this class then reads the data source id and the clear and reset
 * button flags from the same object.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public abstract class AbstractTableInput extends AbstractItemsSetInput {

    /**
     * Stays -1 when the JSON gives no dataSourceId.
     */
    private int dataSourceId = -1;
    private boolean showClearButton = false;
    private boolean showResetButton = false;

    public AbstractTableInput(NorranexButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(final JsonObject json, final Config config, final Gson configGson) {
        super.parseFromJson(json, config, configGson);
        if(json.has("tableInputView")) {
            JsonObject viewJsonObject = json.get("tableInputView").getAsJsonObject();
            if (viewJsonObject.has("dataSourceId")) {
                dataSourceId = viewJsonObject.get("dataSourceId").getAsInt();
            }
            if (viewJsonObject.has("showClearButton")) {
                // Only the number 1 turns the flag on, so both 0 and 2 give false.
                showClearButton = viewJsonObject.get("showClearButton").getAsInt() == 1;
            }
            if (viewJsonObject.has("showResetButton")) {
                showResetButton = viewJsonObject.get("showResetButton").getAsInt() == 1;
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }

    /**
     * Pushes the auto-fill setting down to each cell control that is a FormInput, so it reaches
     * the cells only if they were set by parsing before this call.
     */
    @Override
    public void setEnableAutoFill(final boolean enableAutoFill) {
        super.setEnableAutoFill(enableAutoFill);
        if(getControls() != null) {
            for(Control cellControl : getControls()) {
                if(cellControl instanceof FormInput) {
                    ((FormInput)cellControl).setEnableAutoFill(enableAutoFill);
                }
            }
        }
    }

    @Override
    protected String getFormViewKey() {
        return "tableInputView";
    }
}
