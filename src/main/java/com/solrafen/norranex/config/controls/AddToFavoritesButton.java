/*
 * Builds a button that adds an item to favorites by copying the base button and then reading
 * optional favorites settings from its JSON. These settings are the target data source, the remove
 * image and title, a default name, whether a name may be typed, the mode, which detail view to
 * show, and pairs of favorites and parent field ids.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

public class AddToFavoritesButton extends NorranexButton {

    private int dataSourceId;
    private String removeImageUrl;
    private String removeTitle;
    private String nameDefaultValue;
    private boolean allowEnterName;
    private FavoritesUtils.FavoritesMode favoritesMode;
    private FavoritesUtils.DetailViewType detailViewType;
    private List<FavoritesMappingItem> favoritesMapping;

    /**
     * Each key is optional: absent keys leave dataSourceId at 0, the strings null and
     * allowEnterName false, while the mode and detail view fall back to COPY and PARENT.
     */
    public AddToFavoritesButton(NorranexButton button, JsonObject jsonObject, Config config) {
        super(button);
        if(jsonObject.has("favoritesDataSourceId")) {
            dataSourceId = jsonObject.get("favoritesDataSourceId").getAsInt();
        }
        if(jsonObject.has("removeImageUrl")) {
            removeImageUrl = jsonObject.get("removeImageUrl").getAsString();
        }
        if(jsonObject.has("removeTitle")) {
            removeTitle = jsonObject.get("removeTitle").getAsString();
        }
        if(jsonObject.has("nameDefaultValue")) {
            nameDefaultValue = jsonObject.get("nameDefaultValue").getAsString();
        }
        if(jsonObject.has("allowEnterName")) {
            // Only the number 1 allows typing a name.
            allowEnterName = jsonObject.get("allowEnterName").getAsInt() == 1;
        }
        if(jsonObject.has("favoritesMode")) {
            favoritesMode = FavoritesUtils.FavoritesMode.fromString(jsonObject.get("favoritesMode").getAsString());
        } else {
            favoritesMode = FavoritesUtils.FavoritesMode.COPY;
        }
        if(jsonObject.has("detailViewToShow")) {
            detailViewType = FavoritesUtils.DetailViewType.fromString(jsonObject.get("detailViewToShow").getAsString());
        } else {
            detailViewType = FavoritesUtils.DetailViewType.PARENT;
        }
        // favoritesMapping stays null when the key is missing or is not an array, so callers must
        // handle null as well as an empty list.
        if(jsonObject.has("favoritesMapping")) {
            if(jsonObject.get("favoritesMapping").isJsonArray()) {
                JsonArray jsonMapping = jsonObject.get("favoritesMapping").getAsJsonArray();
                favoritesMapping = new ArrayList<>();
                for (JsonElement mappingElJson : jsonMapping) {
                    FavoritesMappingItem mappingItem = new FavoritesMappingItem();
                    // Each mapping entry must be an object holding both favoritesFieldId and
                    // parentFieldId; a missing key makes get return null, and the chained call
                    // then throws.
                    mappingItem.favoritesFieldId = mappingElJson.getAsJsonObject().get("favoritesFieldId").getAsString();
                    mappingItem.parentFieldId = mappingElJson.getAsJsonObject().get("parentFieldId").getAsString();
                    favoritesMapping.add(mappingItem);
                }
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getRemoveImageUrl() {
        return removeImageUrl;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return favoritesMode;
    }

    public FavoritesUtils.DetailViewType getDetailViewType() {
        return detailViewType;
    }

    public String getNameDefaultValue() {
        return nameDefaultValue;
    }

    public boolean isAllowEnterName() {
        return allowEnterName;
    }

    public List<FavoritesMappingItem> getFavoritesMapping() {
        return favoritesMapping;
    }

    /**
     * One pair from favoritesMapping that links a favorites field id to a parent field id, kept in
     * the order the array lists them.
     */
    public static class FavoritesMappingItem {
        public String favoritesFieldId;
        public String parentFieldId;
    }
}
