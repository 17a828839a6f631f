/*
 * Implements DetailViewWrapper with every method empty, so a list without a detail view can call
 * it like any other wrapper and nothing happens. getState returns null and loadState ignores its
 * argument, so there is never detail state to save or restore.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.ViewGroup;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;

import java.io.Serializable;
import java.util.Collection;

/**
 * The detail view of a list that has none: showing an item does nothing.
 */
public class NoDetailView implements DetailViewWrapper {
    @Override
    public void hideView() {
    }

    @Override
    public void showView() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
    }

    @Override
    public void show(DatasourceItem item, String detailViewId) {
    }

    @Override
    public void attach(ViewGroup detailViewRoot) {
    }

    @Override
    public void loadState(Serializable state) {
    }

    @Override
    public Serializable getState() {
        return null;
    }

    @Override
    public void setActivityResults(Collection<SBundle> sBundles) {
    }
}
