/*
 * Holds a list of strings for a control, plus an optional list of datasource items, and counts as
 * empty whenever the string list has no entries. Cloning copies both lists into new ArrayLists, so
 * adding or removing entries on a clone leaves the original unchanged, though the elements
 * themselves are shared.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SListValue extends SValue {

    /**
     * Stays null unless set; copyTo copies it only when present.
     */
    private List<DatasourceItem> dataSourceItems;
    private List<String> data;

    public SListValue() {
        super();
        this.data = new ArrayList<>();
    }

    protected final void copyTo(SListValue target) {
        super.copyTo(target);
        target.data = new ArrayList<>(data);
        if (dataSourceItems != null) {
            target.dataSourceItems = new ArrayList<>(dataSourceItems);
        }
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SListValue clone(String controlId) {
        SListValue clone = new SListValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    @Override
    public String getTextValue() {
        // Joins entries with a comma and a space, so ["a", "b"] becomes "a, b".
        return StringUtils.join(getData(), ", ");
    }

    public static SListValue createEmpty() {
        SListValue value = new SListValue();
        value.setEmpty(true);
        return value;
    }

    /**
     * Marking empty only takes hold when the list really has no entries; isEmpty below reads the
     * list directly either way.
     */
    @Override
    public void setEmpty(boolean empty) {
        if (!empty) {
            super.setEmpty(false);
        } else {
            super.setEmpty(data.isEmpty());
        }
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    public List<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    public void setDataSourceItems(List<DatasourceItem> dataSourceItems) {
        this.dataSourceItems = dataSourceItems;
    }
}
