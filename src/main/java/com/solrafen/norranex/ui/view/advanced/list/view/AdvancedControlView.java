/*
 * Declares what a screen for an advanced list control must offer: toasts, messages and errors, a
 * loading indicator, list updates by position or range, PDF display, share and email actions, a
 * toolbar mode, and access to toolbar, edit and detail view wrappers. It is handed the same
 * checkable data provider type that the cell adapter reads items from.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;

import java.io.File;
import java.util.List;

public interface AdvancedControlView {
    void showToast(String text);

    void showError(Throwable e);

    void showPdf(File pdfFile);

    void onSearchStarted();

    void onItemRemoved(int position, DatasourceItem item);

    void onDataLoaded(List<DatasourceItem> items);

    void showLoading();

    void hideLoading();

    void showDataLoadingError(Throwable error);

    void showShareDialog(CharSequence[] shareOptions);

    void openEmailClient(File file, List<String> items);

    void setToolbarMode(int newMode);

    void onCloseShare();

    ToolbarViewWrapper getToolbar();

    void dataInvalidated();

    void itemChanged(int position);

    ItemEditView getEditView();

    void setDataProvider(CheckableDataProvider<DatasourceItem> dataProvider);

    void itemRangeChanged(int startPosition, int numberOfItems);

    DetailViewWrapper getDetailView();

    void showMessage(String text);
}
