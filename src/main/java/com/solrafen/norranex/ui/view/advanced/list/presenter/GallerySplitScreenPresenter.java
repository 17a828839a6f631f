/*
 * Keeps a list and a detail pane in step: the detail pane shows the row clicked last, and clicking
 * that same row again does nothing. After each data load, the first row opens automatically when
 * rows exist; otherwise the detail pane is hidden. Deleting the selected row or clearing the list
 * resets the selection.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.util.List;

public class GallerySplitScreenPresenter extends AdvancedListPresenterImpl {

    private int NO_POSITION = -1;

    private int selectedDetailViewPosition = NO_POSITION;

    public GallerySplitScreenPresenter(AdvancedControl advancedControl, DatasourceItem parentDatasourceItem,
                                       DataSourceDataProvider dataProvider, DataLoader dataLoader,
                                       NewNorranexRequestor requestor) {
        super(advancedControl, parentDatasourceItem, dataProvider, dataLoader, requestor);
    }

    @Override
    public void onItemClick(int position) {
        // Repeated clicks on the row already shown are ignored, so the superclass load does not
        // run again for it.
        if (selectedDetailViewPosition != position){
            selectedDetailViewPosition = position;
            super.onItemClick(position);
        }
    }

    @Override
    public void deleteItem(int position) {
        // Resetting first means a later click on whichever row moves into this position is not
        // ignored.
        if (selectedDetailViewPosition == position) {
            selectedDetailViewPosition = NO_POSITION;
        }
        super.deleteItem(position);
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        super.onDataLoaded(newLoadedItems);
        if (getDataProvider().getCount() > 0) {
            getView().getDetailView().showView();
            // This goes through the override, so if position 0 was already selected before the
            // reload, it is not reopened.
            onItemClick(0);
        } else {
            getView().getDetailView().hideView();
            getView().getDetailView().hideLoading();
        }

    }

    @Override
    public void clearItems() {
        super.clearItems();
        // The selection is reset so the first row of the next load opens.
        selectedDetailViewPosition = NO_POSITION;
        getView().getDetailView().hideView();
    }
}
