/*
 * Shows the gallery as a single horizontal sub-view that fills the container, inside the refresh
 * wrapper from getSubViewWrapper. Unlike the grid and split screen modes, it reads nothing from
 * the control when it builds the sub-view. getSubView returns the wrapper that inflateSubView
 * keeps, so it is null until inflation has run.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;

/**
 * The gallery in horizontal mode (gallery mode 2): one row of cells scrolled sideways, the cells
 * aligned to the left edge when the scroll stops; pulling the row down refreshes it.
 */
public class SAdvancedHorizontalGallery extends SAdvancedRefreshableGallery {
    private SSubViewRefreshDecorator subView;

    public SAdvancedHorizontalGallery(Context context) {
        super(context);
    }

    public static SView createView(Context context, AdvancedGalleryControl galleryControl,
                                   AdvancedListPresenter presenter, ItemEditView itemEditView, DetailViewWrapper detailView) {
        SAdvancedHorizontalGallery view = new SAdvancedHorizontalGallery(context);
        view.init(galleryControl, presenter, detailView);
        view.setItemEditView(itemEditView);
        return view;
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, ViewGroup container) {
        SGalleryHorizontalSubView galleryView = new SGalleryHorizontalSubView(getContext());
        subView = getSubViewWrapper(galleryView);
        // Both dimensions are MATCH_PARENT, so the row takes the whole container.
        container.addView(subView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }
}
