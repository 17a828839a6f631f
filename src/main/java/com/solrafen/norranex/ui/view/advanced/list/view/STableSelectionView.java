/*
 * Shows a table-selection control as a checkable list whose selection lives in the
 * TableSelectionPresenter, so getValue and setValue only pass through to it. Data loads, setValue,
 * item checks and select-all each end by notifying the SViewListener when it wants updates. Only
 * item checks and select-all also fire the UserInputListener. createView must run init before
 * installing its item edit handler.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.presenter.TableSelectionPresenter;
import com.solrafen.norranex.values.STableSelectionValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

public final class STableSelectionView extends SAdvancedListView implements SCanBeChanged {

    private UserInputListener userInputListener = null;

    public STableSelectionView(Context context) {
        super(context);
    }

    @Override
    protected void init(AdvancedControl control, AdvancedListPresenter presenter, DetailViewWrapper detailView) {
        super.init(control, presenter, detailView);
        initToolbar();
        // Inner scrolling is turned on here, and needAdjustHeight returns false, so the list
        // scrolls inside its own bounds instead of growing to fit its rows.
        getSubView().setInnerScrollEnabled(true);
    }

    private void initToolbar() {
        // The mode is reset to 0 first, so single selection keeps 0 and only MULTIPLE switches the
        // toolbar to 4.
        getToolbar().setMode(0);
        if (getTableSelectionControl().getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE) {
            getToolbar().setMode(4);
        }
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        super.onDataLoaded(newLoadedItems);
        STableSelectionValue value = getValue();
        //set presenter value for updating setting checked item
        getPresenter().setValue(value);
        // Listeners are told only after the presenter holds the value again, so anything they read
        // from getValue matches the reloaded items.
        SViewListener sViewListener = getsViewListener();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    public static STableSelectionView createView(Context context, TableSelectionControl control,
                                                 TableSelectionPresenter presenter, DetailViewWrapper detailView) {
        STableSelectionView result = new STableSelectionView(context);
        result.init(control, presenter, detailView);
        // Add and edit requests are accepted and ignored, because this view only selects existing
        // rows.
        result.setItemEditView(new ItemEditView() {
            @Override
            public void add(DatasourceItem item, DatasourceItem parentItem) {
            }

            @Override
            public void edit(DatasourceItem item, DatasourceItem parentItem) {
            }
        });
        return result;
    }

    @Override
    public void setDataProvider(CheckableDataProvider<DatasourceItem> checkableDataProvider) {
        super.setDataProvider(checkableDataProvider);
        // This re-runs on every provider change: the select-all observer is registered only in
        // MULTIPLE mode, while the transparent selection state is set in both modes.
        setupSelectionMode();
    }

    private void setupSelectionMode() {
        boolean isMultiple = getTableSelectionControl().getSelectionMode() == TableSelectionControl.SelectionMode.MULTIPLE;
        if (isMultiple) {
            registerSelectAllObserver();
        }
        getAdapter().setCellViewState(CellViewState.TRANSPARENT_SELECTION);
    }

    @Override
    public STableSelectionValue getValue() {
        return getPresenter().getValue();
    }

    @Override
    public void setValue(SValue value) {
        // The cast throws ClassCastException for any value that is not an STableSelectionValue. A
        // programmatic set notifies only the SViewListener, never the UserInputListener.
        STableSelectionValue tableInputValue = (STableSelectionValue) value;
        getPresenter().setValue(tableInputValue);
        if (getsViewListener().wantReceive()) {
            getsViewListener().onValueChanged(this);
        }
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        super.onItemCheck(position, checked);
        if (getsViewListener().wantReceive()) {
            getsViewListener().onValueChanged(this);
        }
        // The value listener runs before the user input callback, unlike in onSelectAll.
        fireUserInput();
    }

    @Override
    protected boolean needAdjustHeight() {
        return false;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    protected TableSelectionPresenter getPresenter() {
        // This cast holds only because createView accepts a TableSelectionPresenter; a view set up
        // with another presenter fails here.
        return (TableSelectionPresenter) super.getPresenter();
    }

    @Override
    public void onSelectAll(boolean select) {
        // User input is reported before the selection changes, and the value listener is told
        // after the super call has applied it.
        fireUserInput();
        super.onSelectAll(select);
        SViewListener sViewListener = getsViewListener();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void fireUserInput() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    private TableSelectionControl getTableSelectionControl() {
        // This cast relies on createView being given a TableSelectionControl.
        return (TableSelectionControl) getAdvancedControl();
    }
}
