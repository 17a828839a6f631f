package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of rows, each row filled in with the controls of "tableInputView". A row is shown with the
 * cell controls of "listCellView" when the config has them, else as plain text.
 */
public class TableInput extends AbstractTableInput {

    // in canvas units, -1 when the config gives none
    private int cellHeight = -1;
    private List<Control> cellControls;

    public TableInput(NorranexButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config, Gson configGson) {
        super.parseFromJson(json, config, configGson);
        JsonElement listCellView = json.get("listCellView");
        if (listCellView != null && listCellView.isJsonObject()) {
            JsonObject listCellViewObj = listCellView.getAsJsonObject();
            JsonElement cellHeightJson = listCellViewObj.get("cellHeight");
            if (cellHeightJson != null) {
                cellHeight = cellHeightJson.getAsInt();
            }
            JsonElement cellControlsJson = listCellViewObj.get("cellControls");
            if (cellControlsJson != null && cellControlsJson.isJsonArray()) {
                JsonArray cellControlsArray = cellControlsJson.getAsJsonArray();
                List<Control> controls = new ArrayList<>();
                for (int i = 0; i < cellControlsArray.size(); i++) {
                    controls.add(config.getButtonFromObj(cellControlsArray.get(i).getAsJsonObject(), configGson));
                }
                cellControls = controls;
            }
        }
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public List<Control> getCellControls() {
        return cellControls;
    }
}
