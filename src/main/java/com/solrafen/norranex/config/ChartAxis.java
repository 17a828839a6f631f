/*
 * Holds one chart axis's display settings: the title text and whether it shows, the data type, and
 * an optional start and end value range. parseChartAxis fills a new instance from a JSON object.
 * Absent keys leave the defaults: null strings, null type and false flags.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.controls.DataType;

public class ChartAxis {

    private String titleAxis;
    private boolean isShiftingAxis;
    /**
     * Kept as raw strings, not numbers. They stay null unless the isShiftingAxis key is present
     * and the value is not JSON null.
     */
    private String startValueAxis;
    private String endValueAxis;
    private DataType dataType;
    private boolean isTitleVisible;

    public String getTitleAxis() {
        return titleAxis;
    }

    public boolean isShiftingAxis() {
        return isShiftingAxis;
    }

    public String getStartValueAxis() {
        return startValueAxis;
    }

    public String getEndValueAxis() {
        return endValueAxis;
    }

    public void setTitleAxis(String titleAxis) {
        this.titleAxis = titleAxis;
    }

    public void setShiftingAxis(boolean isFixedScaleAxis) {
        this.isShiftingAxis = isFixedScaleAxis;
    }

    public void setStartValueAxis(String startValueAxis) {
        this.startValueAxis = startValueAxis;
    }

    public void setEndValueAxis(String endValueAxis) {
        this.endValueAxis = endValueAxis;
    }

    public DataType getTypeAxis() {
        return dataType;
    }

    public void setTypeAxis(DataType typeAxis) {
        this.dataType = typeAxis;
    }

    public boolean isTitleVisible() {
        return isTitleVisible;
    }

    public void setTitleVisible(boolean isVisibledAxis) {
        this.isTitleVisible = isVisibledAxis;
    }

    public static ChartAxis parseChartAxis(JsonObject jsonAxis) {
        ChartAxis chartAxis = new ChartAxis();

        // Visibility is read from the key "isVisibledAxis" and is true only for the integer 1;
        // e.g. 0 or 2 both give false.
        JsonElement isEnabledAxis = jsonAxis.get("isVisibledAxis");
        if(isEnabledAxis != null) {
            chartAxis.setTitleVisible(1 == isEnabledAxis.getAsInt());
        }
        JsonElement titleAxis = jsonAxis.get("titleAxis");
        if(titleAxis != null) {
            chartAxis.setTitleAxis(titleAxis.getAsString());
        }

        JsonElement typeAxis = jsonAxis.get("typeAxis");
        if(typeAxis != null) {
            DataType dataType = DataType.dataFieldToDataType(typeAxis.getAsString());
            chartAxis.setTypeAxis(dataType);
        }
        // Start and end values are read only when the isShiftingAxis key exists, whatever its
        // value; e.g. isShiftingAxis 0 with startValueAxis "5" still stores "5".
        JsonElement isShiftingAxis = jsonAxis.get("isShiftingAxis");
        if(isShiftingAxis != null) {
            chartAxis.setShiftingAxis(1 == isShiftingAxis.getAsInt());
            JsonElement startValueAxis = jsonAxis.get("startValueAxis");
            // An explicit JSON null is skipped, since getAsString on a JsonNull throws.
            if(startValueAxis != null && !startValueAxis.isJsonNull()) {
                chartAxis.setStartValueAxis(startValueAxis.getAsString());
            }
            JsonElement endValueAxis = jsonAxis.get("endValueAxis");
            if(endValueAxis != null && !endValueAxis.isJsonNull()){
                chartAxis.setEndValueAxis(endValueAxis.getAsString());
            }
        }
        return chartAxis;
    }

}
