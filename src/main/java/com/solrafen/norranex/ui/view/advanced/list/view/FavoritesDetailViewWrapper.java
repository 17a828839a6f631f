/*
 * Wraps another DetailViewWrapper and passes every call to it unchanged, except show(item,
 * parentItem). When the parent item is a favorites entry in REFERENCE mode, the detail view id
 * read from that parent is used and the call is routed to show(item, detailViewId). Otherwise the
 * wrapped wrapper's own two-item show runs. All state and attachment stay in the wrapped instance.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FavoritesUtils;

import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class FavoritesDetailViewWrapper implements DetailViewWrapper {
    private final DetailViewWrapper detailViewWrapper;

    public FavoritesDetailViewWrapper(DetailViewWrapper detailViewWrapper) {
        this.detailViewWrapper = detailViewWrapper;
    }

    @Override
    public void hideView() {
        detailViewWrapper.hideView();
    }

    @Override
    public void showView() {
        detailViewWrapper.showView();
    }

    @Override
    public void showLoading() {
        detailViewWrapper.showLoading();
    }

    @Override
    public void hideLoading() {
        detailViewWrapper.hideLoading();
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
        String detailViewControlId = getDetailViewControlId(parentItem);

        // StringUtils.isEmpty is true for null and for "", so a parent that is not a reference, or
        // a reference with no stored id, falls back to the wrapped parent-based show.
        if (StringUtils.isEmpty(detailViewControlId)) {
            detailViewWrapper.show(item, parentItem);
        } else {
            show(item, detailViewControlId);
        }
    }

    @Override
    public void show(DatasourceItem item, String detailViewId) {
        detailViewWrapper.show(item, detailViewId);
    }

    /**
     * Returns the stored detail view id only for REFERENCE-mode items and "" for any other mode.
     */
    public String getDetailViewControlId(DatasourceItem datasourceItem) {
        FavoritesUtils.FavoritesMode itemMode = FavoritesUtils.getItemMode(datasourceItem);
        return itemMode == FavoritesUtils.FavoritesMode.REFERENCE ? FavoritesUtils.getDetailViewId(datasourceItem) : "";
    }

    @Override
    public void attach(ViewGroup detailViewRoot) {
        detailViewWrapper.attach(detailViewRoot);
    }

    @Override
    public void loadState(Serializable state) {
        detailViewWrapper.loadState(state);
    }

    @Override
    public Serializable getState() {
        return detailViewWrapper.getState();
    }

    @Override
    public void setActivityResults(Collection<SBundle> sBundles) {
        detailViewWrapper.setActivityResults(sBundles);
    }
}
