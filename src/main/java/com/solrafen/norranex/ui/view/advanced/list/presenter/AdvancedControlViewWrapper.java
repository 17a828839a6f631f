/*
 * Stands in for the real list view, so a presenter can hold one view reference whether or not a
 * view is attached. Each call is forwarded to the wrapped view when one is set. Otherwise, void
 * calls are dropped and the getters return do-nothing placeholders. setView can switch the target
 * at any time, and passing null detaches it.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.norranex.ui.view.advanced.list.view.DetailViewWrapper;
import com.solrafen.norranex.ui.view.advanced.list.view.ItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.NoDetailView;
import com.solrafen.norranex.ui.view.advanced.list.view.NoToolbarView;
import com.solrafen.norranex.ui.view.advanced.list.view.ToolbarViewWrapper;

import java.io.File;
import java.util.List;

class AdvancedControlViewWrapper implements AdvancedControlView {
    /**
     * This is null until setView is called and again after setView(null), and every method checks
     * it before forwarding.
     */
    private AdvancedControlView wrappedView;

    public void setView(AdvancedControlView wrappedView) {
        this.wrappedView = wrappedView;
    }

    public AdvancedControlView getWrappedView() {
        return wrappedView;
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        if (wrappedView != null) {
            // With no view attached, the loaded items are not stored here, so a view attached
            // later sees them only if they are delivered again.
            wrappedView.onDataLoaded(newLoadedItems);
        }
    }

    @Override
    public void showDataLoadingError(Throwable e) {
        if (wrappedView != null) {
            wrappedView.showDataLoadingError(e);
        }
    }

    @Override
    public void showLoading() {
        if (wrappedView != null) {
            wrappedView.showLoading();
        }
    }

    @Override
    public void onSearchStarted() {
        if (wrappedView != null) {
            wrappedView.onSearchStarted();
        }
    }

    @Override
    public void showPdf(File file) {
        if (wrappedView != null) {
            wrappedView.showPdf(file);
        }
    }

    @Override
    public void openEmailClient(File file, List<String> additionalAttaches) {
        if (wrappedView != null) {
            wrappedView.openEmailClient(file, additionalAttaches);
        }
    }

    @Override
    public void showError(Throwable throwable) {
        if (wrappedView != null) {
            wrappedView.showError(throwable);
        }
    }

    @Override
    public void hideLoading() {
        if (wrappedView != null) {
            wrappedView.hideLoading();
        }
    }

    @Override
    public void showMessage(String message) {
        if (wrappedView != null) {
            wrappedView.showMessage(message);
        }
    }

    @Override
    public void showToast(String message) {
        if (wrappedView != null) {
            wrappedView.showToast(message);
        }
    }

    @Override
    public void onItemRemoved(int position, DatasourceItem item) {
        if (wrappedView != null) {
            // Removal notices carry both the position and the item. Without a view they are lost,
            // so a later view must be refreshed to match.
            wrappedView.onItemRemoved(position, item);
        }
    }

    @Override
    public void itemChanged(int position) {
        if (wrappedView != null) {
            wrappedView.itemChanged(position);
        }
    }

    @Override
    public void itemRangeChanged(int start, int finish) {
        if (wrappedView != null) {
            wrappedView.itemRangeChanged(start, finish);
        }
    }

    @Override
    public void dataInvalidated() {
        if (wrappedView != null) {
            wrappedView.dataInvalidated();
        }
    }

    @Override
    public DetailViewWrapper getDetailView() {
        // A new NoDetailView is made on each detached call, so callers should not keep or compare
        // the returned object across attach changes.
        return wrappedView != null ? wrappedView.getDetailView() : new NoDetailView();
    }

    @Override
    public ToolbarViewWrapper getToolbar() {
        return wrappedView != null ? wrappedView.getToolbar() : new NoToolbarView();
    }

    @Override
    public ItemEditView getEditView() {
        // When detached, add and edit requests go to an anonymous editor that ignores them.
        return wrappedView != null ? wrappedView.getEditView() : new ItemEditView() {
            @Override
            public void add(DatasourceItem item, DatasourceItem parentItem) {

            }

            @Override
            public void edit(DatasourceItem item, DatasourceItem parentItem) {

            }
        };
    }

    @Override
    public void setDataProvider(CheckableDataProvider<DatasourceItem> dataProvider) {
        if (wrappedView != null) {
            // A provider set while detached is not remembered, so it has to be set again after a
            // view is attached.
            wrappedView.setDataProvider(dataProvider);
        }
    }

    @Override
    public void setToolbarMode(int mode) {
        if (wrappedView != null) {
            // The toolbar mode is not kept here either, so a mode set while detached is lost.
            wrappedView.setToolbarMode(mode);
        }
    }

    @Override
    public void showShareDialog(CharSequence[] items) {
        if (wrappedView != null) {
            // The share items are discarded when no view is attached.
            wrappedView.showShareDialog(items);
        }
    }

    @Override
    public void onCloseShare() {
        if (wrappedView != null) {
            wrappedView.onCloseShare();
        }
    }
}
