package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;

/**
 * Opens the form that adds or edits a datasource item of an advanced control.
 */
public interface ItemEditView {
    void add(DatasourceItem item, DatasourceItem parentItem);

    void edit(DatasourceItem item, DatasourceItem parentItem);
}
