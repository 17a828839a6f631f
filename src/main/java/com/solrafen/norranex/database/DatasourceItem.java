/*
 * Holds one row of a data source: typed values keyed by field id, a separate map of raw strings,
 * the owning data source id, an optional parent row, and metadata for last update, deletion, user
 * and primary key. A child row is created from a parent and takes the parent's user id. The
 * primary key is either set explicitly or worked out on each call by looking up the data source in
 * the application config and reading its key field from the values. Both equals and hashCode use
 * the data source id, that key and the last update time, so changing any of them while the item is
 * in a hash set or map can make it unreachable there.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.values.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DatasourceItem implements Serializable {
    /**
     * Pattern with millisecond precision, a literal T separator and no time zone.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    // modification Date of row
    private Date norranexLastUpdate;

    private boolean norranexIsDeleted;

    /**
     * When this is null, getPrimaryKey derives the key from the values instead.
     */
    private String norranexPrimaryKey;
    private Map<String, SValue> values = new HashMap<>();
    /**
     * Kept apart from values: nothing here syncs the two maps, and only values can be replaced.
     */
    private Map<String, String> rawValues = new HashMap<>();
    private Integer dataSourceId;
    private DatasourceItem parentItem;

    private String norranexUserId;

    public DatasourceItem() {
    }

    public static DatasourceItem createEmpty() {
        DatasourceItem newItem = new DatasourceItem();

        return newItem;
    }

    /**
     * The parent must be non-null because its user id is read; the new child starts with no values
     * and no explicit key.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parentItem, Integer childDatasourceId) {
        DatasourceItem result = DatasourceItem.createEmpty();
        result.setParentItem(parentItem);
        result.setDataSourceId(childDatasourceId);
        result.setNorranexUserId(parentItem.getNorranexUserId());
        return result;
    }

    /**
     * Only null or a missing data source id makes an item invalid; an item with no values still
     * passes.
     */
    public static boolean isItemValid(DatasourceItem item) {
        return item != null && item.getDataSourceId() != null;

    }

    /**
     * The maps are new, but the SValue objects and the parent item are shared with the original.
     */
    public DatasourceItem copy() {
        DatasourceItem newItem = new DatasourceItem();
        newItem.values.putAll(this.values);
        newItem.rawValues.putAll(this.rawValues);
        newItem.setParentItem(this.getParentItem());

        newItem.dataSourceId = this.dataSourceId;
        newItem.norranexIsDeleted = this.norranexIsDeleted;
        newItem.norranexUserId = this.norranexUserId;
        newItem.norranexPrimaryKey = this.norranexPrimaryKey;
        newItem.norranexLastUpdate = this.norranexLastUpdate;
        return newItem;
    }


    public String getNorranexUserId() {
        return norranexUserId;
    }

    public void setNorranexUserId(String norranexUserId) {
        this.norranexUserId = norranexUserId;
    }

    /**
     * The result is not cached, so each call without an explicit key queries the config. For
     * example, data source 5 with key field "code" and values {"code" -> v} gives v's text value.
     * A missing data source id, an unknown data source or an absent key value gives "".
     */
    public String getPrimaryKey() {
        String norranexPrimaryKey;
        if (this.norranexPrimaryKey != null) {
            norranexPrimaryKey = this.norranexPrimaryKey;
        } else if (getDataSourceId() == null) {
            norranexPrimaryKey = "";
        } else {
            DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(getDataSourceId());
            if (dataSource == null) {
                norranexPrimaryKey = "";
            } else {
                DataField primaryKey = dataSource.getPrimaryKeyField();
                SValue value = this.values.get(primaryKey.getId());
                norranexPrimaryKey = (value != null) ? value.getTextValue() : "";
            }
        }
        return norranexPrimaryKey;
    }

    public void setNorranexPrimaryKey(String norranexPrimaryKey) {
        this.norranexPrimaryKey = norranexPrimaryKey;
    }

    public Date getNorranexLastUpdate() {
        return norranexLastUpdate;
    }

    public void setNorranexLastUpdate(Date norranexLastUpdate) {
        this.norranexLastUpdate = norranexLastUpdate;
    }

    public boolean isNorranexIsDeleted() {
        return norranexIsDeleted;
    }

    public void setNorranexIsDeleted(boolean norranexIsDeleted) {
        this.norranexIsDeleted = norranexIsDeleted;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public void setValues(Map<String, SValue> values) {
        this.values = values;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * The wrapper gets this item's parent, not this item, plus its data source, time stamp and
     * user id. It has no values and no key, and its deleted flag is always false.
     */
    public DatasourceItem createParentWrapper() {
        DatasourceItem parentWrapper = new DatasourceItem();
        parentWrapper.setParentItem(this.parentItem);
        parentWrapper.setDataSourceId(this.getDataSourceId());
        parentWrapper.setNorranexIsDeleted(false);
        parentWrapper.setNorranexLastUpdate(this.getNorranexLastUpdate());
        parentWrapper.setNorranexUserId(this.getNorranexUserId());
        return parentWrapper;
    }


    /**
     * Only typed values count; rawValues entries are ignored.
     */
    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatasourceItem)) return false;

        DatasourceItem that = (DatasourceItem) o;

        if (dataSourceId != null ? !dataSourceId.equals(that.dataSourceId) : that.dataSourceId != null)
            return false;
        // Uses the derived key, so an item with an explicit key can equal an item whose values
        // hold the same key.
        if (getPrimaryKey() != null ? !getPrimaryKey().equals(that.getPrimaryKey()) : that.getPrimaryKey() != null)
            return false;
        return !(getNorranexLastUpdate() != null ? !getNorranexLastUpdate().equals(that.getNorranexLastUpdate()) : that.getNorranexLastUpdate() != null);

    }

    @Override
    public int hashCode() {
        int result = dataSourceId != null ? dataSourceId.hashCode() : 0;
        String primaryKey = getPrimaryKey();
        result = 31 * result + (primaryKey != null ? primaryKey.hashCode() : 0);
        result = 31 * result + (norranexLastUpdate != null ? norranexLastUpdate.hashCode() : 0);
        return result;
    }
}
