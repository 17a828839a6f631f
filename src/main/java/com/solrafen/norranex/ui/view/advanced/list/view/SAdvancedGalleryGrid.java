/*
 * Shows the gallery's cells in a grid whose column count comes from the control, wrapped in the
 * refresh wrapper that getSubViewWrapper returns. inflateSubView builds the grid and keeps the
 * wrapper in subView, and getSubView hands that same wrapper back, so it is null until inflation
 * has run.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;

/**
 * The gallery in grid mode (gallery mode 0): the cells in columns, refreshed by pulling the grid down.
 */
public class SAdvancedGalleryGrid extends SAdvancedRefreshableGallery {
    private SSubViewRefreshDecorator subView;

    public SAdvancedGalleryGrid(Context context) {
        super(context);
    }

    public static SView createView(Context context, AdvancedGalleryControl galleryControl,
                                   AdvancedListPresenter presenter, ItemEditView itemEditView, DetailViewWrapper detailView) {
        SAdvancedGalleryGrid view = new SAdvancedGalleryGrid(context);
        view.init(galleryControl, presenter, detailView);
        view.setItemEditView(itemEditView);
        return view;
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, ViewGroup container) {
        // The control is cast to the gallery type here. Any column count of 0 or less becomes 1;
        // for example, a count of 0 still gives one column.
        AdvancedGalleryControl galleryControl = (AdvancedGalleryControl) getAdvancedControl();
        // a grid needs at least one column
        SGalleryGridSubView gridView = new SGalleryGridSubView(getContext(), Math.max(1, galleryControl.getColumnsCount()));
        // Inner scrolling is turned off only when the control type is FRAME; every other type lets
        // the grid scroll by itself.
        gridView.setInnerScrollEnabled(galleryControl.getControlType() != ControlType.FRAME);
        subView = getSubViewWrapper(gridView);
        // The wrapper, not the bare grid, goes into the container and fills it in both directions.
        container.addView(subView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }
}
