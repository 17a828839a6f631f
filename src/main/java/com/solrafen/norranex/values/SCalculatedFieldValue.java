/*
 * Holds an SValue that also carries a DatasourceItem, and clones into a fresh instance under a new
 * control id.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.database.DatasourceItem;

public class SCalculatedFieldValue extends SValue {
    private DatasourceItem datasourceItem;

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    @Override
    public SCalculatedFieldValue clone(String newControlId) {
        SCalculatedFieldValue clonedField = new SCalculatedFieldValue();

        copyTo(clonedField);
        // Runs after copyTo so the new id wins over anything copyTo copied.
        clonedField.setControlId(newControlId);

        return clonedField;
    }

    protected final void copyTo(SCalculatedFieldValue to) {
        super.copyTo(to);
        // Both objects share the same DatasourceItem reference.
        to.datasourceItem = this.datasourceItem;
    }
}
