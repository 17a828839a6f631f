/*
 * Parses a tracking button's JSON into labels, images, timing values, a road type, a button mode
 * and formula-to-field mappings, after the parent has parsed its shared part. The control type is
 * chosen from the parsed images, so it is set only after both image keys have been read. Getters
 * expose the results to callers.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("UnusedDeclaration")
public class TrackingButton extends StopTrackingButton {
    @SuppressWarnings("UnusedDeclaration")
    private String startLabel = "";
    private String stopLabel = "";
    private String startImage = "";
    private String stopImage = "";

    private boolean enableAutorun = false;
    private String roadType = "free";
    /**
     * Stays null until collectionTime appears in the JSON; synchTime behaves the same way.
     */
    private Long collectionTime;
    private Long synchTime;
    private String buttonMode = "StartStop";
    private List<TrackingDataMapping> dataMapping;

    private boolean showNotification = false;

    public TrackingButton(NorranexButton button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config) {
        super.fromJson(json, config);
        if (json.has("startLabel")) {
            startLabel = json.get("startLabel").getAsString();
        }
        if (json.has("stopLabel")) {
            stopLabel = json.get("stopLabel").getAsString();
        }
        if (json.has("startImage")) {
            startImage = json.get("startImage").getAsString();
        }
        if (json.has("stopImage")) {
            stopImage = json.get("stopImage").getAsString();
        }
        if (json.has("enableAutorun")) {
            // enableAutorun and, below, showNotification become true only for the number 1.
            enableAutorun = json.get("enableAutorun").getAsInt() == 1;
        }
        if (json.has("roadType")) {
            String typeString = json.get("roadType").getAsString();
            // Only the four known names are accepted; any other string, such as "rail", leaves
            // roadType at its current value, which is "free" on a fresh instance.
            switch (typeString) {
                case "bicycle":
                    roadType = "bicycle";
                    break;
                case "footpath":
                    roadType = "footpath";
                    break;
                case "road":
                    roadType = "road";
                    break;
                case "free":
                    roadType = "free";
                    break;
            }
        }
        if (json.has("collectionTime")) {
            collectionTime = json.get("collectionTime").getAsLong();
        }
        if (json.has("synchTime")) {
            synchTime = json.get("synchTime").getAsLong();
        }
        // Built as a fresh list and assigned after the loop, so JSON without fieldsMapping yields
        // an empty list, not null.
        List<TrackingDataMapping> trackingDataMappings = new ArrayList<>();

        if (json.has("fieldsMapping")) {
            JsonArray dataMappingArray = json.get("fieldsMapping").getAsJsonArray();
            for (JsonElement dataMappingJson : dataMappingArray){
                JsonObject jsonObject = dataMappingJson.getAsJsonObject();
                // Entries missing either formulaField or dataSourceField are skipped silently. The
                // formula is kept verbatim, while brackets are stripped from the field id, so
                // "<speed>" becomes "speed".
                if (jsonObject.has("formulaField") && jsonObject.has("dataSourceField")) {
                    String formula = jsonObject.get("formulaField").getAsString();
                    String dataSourceFieldId = jsonObject.get("dataSourceField").getAsString()
                            .replace("<", "")
                            .replace(">", "");
                    TrackingDataMapping dataMappingItem = new TrackingDataMapping();
                    dataMappingItem.setFormula(formula);
                    dataMappingItem.setFieldId(dataSourceFieldId);
                    trackingDataMappings.add(dataMappingItem);
                }
            }
        }
        dataMapping = trackingDataMappings;

        if (json.has("showNotification")) {
            setShowNotification(json.get("showNotification").getAsInt() == 1);
        }

        // Image mode needs both images to be non-blank; a single image, or one made only of
        // whitespace, falls back to BUTTON_TEXT.
        if (StringUtils.isNotBlank(getStartImage()) && StringUtils.isNotBlank(getStopImage())) {
            setControlType(ControlType.BUTTON_IMAGE);
        } else {
            setControlType(ControlType.BUTTON_TEXT);
        }

        if (json.has("trackingButtonMode")) {
            String buttonModeString = json.get("trackingButtonMode").getAsString();
            // Only the exact, case-sensitive "Start" selects start-only mode; "start" or any other
            // value gives StartStop, and an absent key keeps the current mode.
            buttonMode = "Start".equals(buttonModeString) ? "Start" : "StartStop";
        }
    }

    public String getStartImage() {
        return startImage;
    }

    public String getStopLabel() {
        return stopLabel;
    }

    public String getStartLabel() {
        return startLabel;
    }

    public String getStopImage() {
        return stopImage;
    }

    public Long getCollectionTime() {
        return collectionTime;
    }

    public Long getSynchTime() {
        return synchTime;
    }

    public List<TrackingDataMapping> getDataMapping() {
        return dataMapping;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public String getButtonMode() {
        return buttonMode;
    }
}
