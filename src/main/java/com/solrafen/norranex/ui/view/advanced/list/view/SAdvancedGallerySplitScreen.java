/*
 * Builds a split layout inside the given container: the item strip on top, at the control's cell
 * height, and under it a frame that takes the remaining height and holds the detail view. A
 * selection reported by the strip reaches the presenter as an item click at that position. Saving
 * state, loading state and activity results all go to the detail view, never to the strip.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;

import java.io.Serializable;
import java.util.Collections;

/**
 * The gallery in split screen mode (gallery mode 1): a strip of cells on top and the detail view of the
 * chosen item under it. With "show detail on scroll" the item stopped in the middle of the strip is shown.
 */
public class SAdvancedGallerySplitScreen extends SAdvancedRefreshableGallery {
    private SSubViewRefreshDecorator subView;

    public SAdvancedGallerySplitScreen(Context context) {
        super(context);
    }

    public static SView createView(Context context, AdvancedGalleryControl galleryControl,
                                   AdvancedListPresenter presenter, ItemEditView itemEditView, DetailViewWrapper detailView) {
        SAdvancedGallerySplitScreen view = new SAdvancedGallerySplitScreen(context);
        view.init(galleryControl, presenter, detailView);
        view.setItemEditView(itemEditView);
        return view;
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, ViewGroup container) {
        AdvancedGalleryControl galleryControl = (AdvancedGalleryControl) getAdvancedControl();
        SGallerySplitScreenSubView galleryView = new SGallerySplitScreenSubView(getContext(),
                galleryControl.isShowDetailOnScroll(), new SGallerySplitScreenSubView.SelectItemListener() {
            @Override
            public void itemSelected(int position) {
                getPresenter().onItemClick(position);
            }
        });
        // The strip gets the control's cell width here, and it gets the control's cell height as
        // its own height below.
        galleryView.setItemWidth(galleryControl.getCellViewWidth());
        subView = getSubViewWrapper(galleryView);
        container.addView(subView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                galleryControl.getCellViewHeight()));

        FrameLayout detailViewRoot = new FrameLayout(getContext());
        // Height 0 with weight 1 lets this frame take the height the strip leaves free, and the
        // detail view is attached into it.
        container.addView(detailViewRoot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        getDetailView().attach(detailViewRoot);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

    @Override
    public Serializable getState() {
        // Only the detail view's state is saved and restored; this view adds nothing of its own.
        return getDetailView().getState();
    }

    @Override
    public void loadState(Serializable state) {
        getDetailView().loadState(state);
    }

    @Override
    public boolean onActivityResult(SBundle data) {
        // results of the inputs on the detail form
        getDetailView().setActivityResults(Collections.singletonList(data));
        // The result is always handed on, and false is returned whatever the detail view does with
        // it.
        return false;
    }
}
