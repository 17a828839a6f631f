/*
 * Gallery variant of the advanced control. After the base parse it reads a required gallery mode,
 * an optional column count and an optional cell width, scaled by the config scale. It also reads
 * an optional show-detail-on-scroll flag.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

public class AdvancedGalleryControl extends AdvancedControlBase {

    private int galleryMode = 0;
    private int columnsCount = 0;

    public AdvancedGalleryControl(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        super.fromJson(json, config, configGson);
        // Required key: when absent, get returns null and getAsInt throws a NullPointerException.
        galleryMode = json.get("galleryMode").getAsInt();
        if (json.get("columnsCount") != null) {
            columnsCount = json.get("columnsCount").getAsInt();
        }
        if (json.get("listCellView") != null && !json.get("listCellView").isJsonNull()) {
            JsonObject cellViewObj = json.get("listCellView").getAsJsonObject();
            if (cellViewObj.get("cellWidth") != null) {
                int width = cellViewObj.get("cellWidth").getAsInt();
                // The scaled width is truncated by the int cast: width 100 at scale 1.5 gives 150,
                // and width 101 at scale 0.75 gives 75.
                setCellViewWidth((int) (width * config.getScale()));
            }
        }
        JsonElement showDetailOnScroll = json.get("showDetailOnScroll");
        if (showDetailOnScroll != null) {
            // Only a value whose string form is "1" enables it, whether stored as the string "1"
            // or the number 1; anything else sets it false.
            setShowDetailOnScroll("1".equals(showDetailOnScroll.getAsString()));
        }
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    public int getColumnsCount() {
        return columnsCount;
    }
}
