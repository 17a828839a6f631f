/*
 * Operations a list view asks of its presenter: loading, searching and scroll updates; item click,
 * check, add, edit and delete; select-all and sharing; attaching and detaching the view; and
 * reacting when a data source is invalidated.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.ui.view.advanced.list.view.AdvancedControlView;

import java.util.List;

public interface AdvancedListPresenter {

    void loadData();


    void search(String query);

    void onScrollChanged(int firstVisibleItem, int itemsVisibleItem);

    void addItem();

    void onItemClick(int position);

    void onItemCheck(int postion, boolean isChecked);

    void onShareClicked();

    void share(String target);

    void selectAll(boolean isSelected);

    void syncSelectAllButtonState();

    void onCloseShare();

    void deleteItem(int position);

    void editItem(int position);

    void clearItems();

    void enableShareMode();

    void attachView(AdvancedControlView advancedControlView);

    void detachView();

    /**
     * Receives the invalidated data source id, the reason, and a list of juunoKeys.
     */
    void onDataSourceInvalidated(int id, DataSourceInvalidateListener.Reason reason, List<String> juunoKeys);
}
