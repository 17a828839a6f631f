/*
 * Map variant of the advanced control. After the base parse it reads the location field id, a pin
 * icon and a pin-icon field. It then reads an optional annotation view: its size and its child
 * controls, each built through the config. A "tracking" object, when present, turns tracking on
 * and fills a TrackingSettings. The list-representation control id is not read from JSON and is
 * set only through its setter.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.List;

public class AdvancedMapControl extends AdvancedControlBase {

    private String locationFieldId;
    private int annotationHeight;
    private int annotationWidth;
    /**
     * Stays null unless a non-null "annotationView" is present.
     */
    private List<Control> annotationControls;
    private String listRepresentationControlId;
    private String pinIcon;
    private String pinIconField;
    private TrackingSettings trackingSettings;
    /**
     * Becomes true only when the JSON has a "tracking" key; trackingSettings stays null otherwise.
     */
    private boolean enableTracking = false;

    public AdvancedMapControl(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        super.fromJson(json, config, configGson);

        if (json.get("locationFieldId") != null) {
            locationFieldId = json.get("locationFieldId").getAsString();
        }

        if (json.get("differentMapPinsIcon") != null) {
            pinIcon = json.get("differentMapPinsIcon").getAsString();
        }

        if (json.get("mapPinsImageFieldId") != null) {
            pinIconField = json.get("mapPinsImageFieldId").getAsString();
        }

        if (json.get("annotationView") != null && !json.get("annotationView").isJsonNull()) {
            JsonObject cellViewObj = json.get("annotationView").getAsJsonObject();

            if (cellViewObj.get("cellHeight") != null) {
                // Annotation sizes are stored as given, without the config scale the gallery
                // applies to its cell width.
                annotationHeight = cellViewObj.get("cellHeight").getAsInt();
            }

            if (cellViewObj.get("cellWidth") != null) {
                annotationWidth = cellViewObj.get("cellWidth").getAsInt();
            }

            // "cellControls" is required inside an annotation view; if it is missing, get returns
            // null and getAsJsonArray throws.
            JsonArray controlArray = cellViewObj.get("cellControls").getAsJsonArray();
            annotationControls = new ArrayList<>();

            for (int i = 0; i < controlArray.size(); i++) {
                JsonObject jsonObject = controlArray.get(i).getAsJsonObject();
                // Each element is built by the config with the same Gson, and the list keeps the
                // JSON order.
                Control control = config.getButtonFromObj(jsonObject, configGson);
                annotationControls.add(control);
            }
        }

        if (json.has("tracking")) {
            enableTracking = true;
            // The value must be a JSON object, or getAsJsonObject throws.
            JsonObject trackingSettingsJson = json.get("tracking").getAsJsonObject();
            trackingSettings = new TrackingSettings();
            trackingSettings.fromJson(trackingSettingsJson);
        }
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public int getAnnotationHeight() {
        return annotationHeight;
    }

    public int getAnnotationWidth() {
        return annotationWidth;
    }

    public List<Control> getAnnotationControls() {
        return annotationControls;
    }

    public String getListRepresentationControlId() {
        return listRepresentationControlId;
    }

    public void setListRepresentationControlId(String listRepresentationControlId) {
        this.listRepresentationControlId = listRepresentationControlId;
    }

    public String getPinIconField() {
        return pinIconField;
    }

    public String getPinIcon() {
        return pinIcon;
    }

    public TrackingSettings getTrackingSettings() {
        return trackingSettings;
    }

    public boolean isEnableTracking() {
        return enableTracking;
    }

}
