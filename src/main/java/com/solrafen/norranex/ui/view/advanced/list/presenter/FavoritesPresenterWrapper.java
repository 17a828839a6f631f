/*
 * Wraps an AdvancedListPresenterImpl and forwards every presenter call to it unchanged, except
 * item clicks. On a click, the wrapped presenter's data provider is treated as a
 * FavoritesDataProvider. That provider maps the clicked favorites row to the item it references,
 * and this item is handed to the wrapped presenter's onItemLoad. View attachment, loading, checks,
 * sharing and search all run on the wrapped presenter's state; this wrapper keeps none of its own.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.advanced.list.FavoritesDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;

import java.util.List;

// Delegates to the wrapped presenter, opening the referenced item on click
public class FavoritesPresenterWrapper implements AdvancedListPresenter {
    /**
     * Holds all list state; each method below acts through it.
     */
    private final AdvancedListPresenterImpl advancedListPresenter;

    public FavoritesPresenterWrapper(AdvancedListPresenterImpl advancedListPresenter) {
        this.advancedListPresenter = advancedListPresenter;
    }

    @Override
    public void attachView(AdvancedControlView view) {
        advancedListPresenter.attachView(view);
    }

    @Override
    public void detachView() {
        advancedListPresenter.detachView();
    }

    @Override
    public void loadData() {
        advancedListPresenter.loadData();
    }

    @Override
    public void onItemClick(int position) {
        // The cast throws ClassCastException unless the wrapped presenter was built with a
        // FavoritesDataProvider. The referenced item, not the favorites row itself, is what gets
        // loaded.
        DatasourceItem item =
                ((FavoritesDataProvider) advancedListPresenter.getDataProvider()).getReferencedItem(position);
        advancedListPresenter.onItemLoad(item);
    }

    /**
     * Checks, edits and deletes act on the favorites rows themselves by position, unlike clicks.
     */
    @Override
    public void onItemCheck(int position, boolean check) {
        advancedListPresenter.onItemCheck(position, check);
    }

    @Override
    public void addItem() {
        advancedListPresenter.addItem();
    }

    @Override
    public void editItem(int position) {
        advancedListPresenter.editItem(position);
    }

    @Override
    public void deleteItem(int position) {
        advancedListPresenter.deleteItem(position);
    }

    @Override
    public void clearItems() {
        advancedListPresenter.clearItems();
    }

    @Override
    public void onShareClicked() {
        advancedListPresenter.onShareClicked();
    }

    @Override
    public void share(String emails) {
        advancedListPresenter.share(emails);
    }

    @Override
    public void search(String queryText) {
        advancedListPresenter.search(queryText);
    }

    @Override
    public void selectAll(boolean selectAll) {
        advancedListPresenter.selectAll(selectAll);
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, DataSourceInvalidateListener.Reason reason, List<String> affectedRecordsPrimaryKeys) {
        advancedListPresenter.onDataSourceInvalidated(dataSourceId, reason, affectedRecordsPrimaryKeys);
    }

    @Override
    public void onScrollChanged(int firstVisibleItem, int visibleItemCount) {
        advancedListPresenter.onScrollChanged(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void syncSelectAllButtonState() {
        advancedListPresenter.syncSelectAllButtonState();
    }

    @Override
    public void enableShareMode() {
        advancedListPresenter.enableShareMode();
    }

    @Override
    public void onCloseShare() {
        advancedListPresenter.onCloseShare();
    }
}
