/*
 * Keeps a lookup of loaded source records for favorites that act as references, on top of the base
 * data provider's list. setReferencedItems fills the map using the key "dataSourceId_primaryKey",
 * built from each record's own ids. Favorites items are looked up with a key of the same shape,
 * built from their parent ids, so a favorite with parent data source 7 and parent key "42" finds
 * the record keyed "7_42". remove and clear keep the map in step with the list.
 */
package com.solrafen.norranex.ui.view.advanced.list;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.norranex.utils.FavoritesUtils;

import java.util.HashMap;
import java.util.List;

public class FavoritesDataProvider extends DataSourceDataProvider {
    /**
     * Holds one record per key, and a later record with the same key replaces the earlier one.
     */
    private final HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<>();

    @Override
    protected void remove(DatasourceItem item) {
        super.remove(item);
        removeReferencedItemsMap(item);
    }

    @Override
    protected void clear() {
        super.clear();
        clearReferencedItemsMap();
    }

    private void clearReferencedItemsMap() {
        referencedItemsMap.clear();
    }

    private void removeReferencedItemsMap(DatasourceItem item) {
        // Only REFERENCE favorites have map entries to drop, and other modes leave the map
        // untouched.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String mapKey = getMapKeyFromFavoritesItem(item);
            referencedItemsMap.remove(mapKey);
        }
    }

    public void setReferencedItems(List<DatasourceItem> loadedItems) {
        for (DatasourceItem loadedItem : loadedItems) {
            // An empty list changes nothing, and entries already in the map are kept unless a new
            // record has the same key.
            referencedItemsMap.put(getMapKeyFromReferencedItem(loadedItem), loadedItem);
        }
    }

    private String getMapKeyFromReferencedItem(DatasourceItem item) {
        int dataSourceId = item.getDataSourceId();
        String parentPk = item.getPrimaryKey();
        return String.valueOf(dataSourceId) + "_" + parentPk;
    }

    public boolean isContainsItem(DatasourceItem item) {
        return referencedItemsMap.containsKey(getMapKeyFromFavoritesItem(item));
    }

    public DatasourceItem getReferencedItem(int position) {
        DatasourceItem item = getItem(position);

        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            // When no record is loaded for this favorite, the favorite itself is passed as its own
            // mapping.
            item = FavoritesUtils.getMappedItem(item, getReferencedItem(item));
        }

        return item;
    }

    public DatasourceItem getReferencedItem(DatasourceItem item) {
        String mapKey = getMapKeyFromFavoritesItem(item);
        return referencedItemsMap.containsKey(mapKey) ? referencedItemsMap.get(mapKey) : item;
    }

    private String getMapKeyFromFavoritesItem(DatasourceItem item) {
        int dataSourceId = FavoritesUtils.getParentDataSourceId(item);
        String parentPk = FavoritesUtils.getParentPk(item);
        return String.valueOf(dataSourceId) + "_" + parentPk;
    }
}
