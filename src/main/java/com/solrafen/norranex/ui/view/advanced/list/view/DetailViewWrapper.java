/*
 * Operations a detail area of an advanced list provides: showing and hiding it and its loading
 * state, showing an item by parent item or by detail view id, attaching to a root view, saving and
 * restoring state, and receiving activity results.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

public interface DetailViewWrapper {
    void hideView();
    void showView();
    void showLoading();
    void hideLoading();

    void show(DatasourceItem item, DatasourceItem parentItem);
    void show(DatasourceItem item, String detailViewId);

    void attach(ViewGroup detailViewRoot);
    void loadState(Serializable state);
    Serializable getState();
    void setActivityResults(Collection<SBundle> sBundles);
}
