/*
 * A list view that places a new vertical sub view inside the container supplied by the base class.
 * createView builds and initialises the view, then attaches the item edit view. The sub view fills
 * the container unless needAdjustHeight says otherwise, in which case it wraps its content. Inner
 * scrolling is turned off for FRAME controls.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;

public class SAdvancedListView extends SBaseListView implements SView {
    private SVerticalListSubView subView;

    public SAdvancedListView(Context context) {
        super(context);
    }

    public static SView createView(Context context, AdvancedControl advancedControl,
                                   AdvancedListPresenter presenter, ItemEditView itemEditView, DetailViewWrapper detailView) {
        SAdvancedListView view = new SAdvancedListView(context);
        // init runs before the item edit view is attached.
        view.init(advancedControl, presenter, detailView);
        view.setItemEditView(itemEditView);
        return view;
    }

    @Override
    protected void inflateSubView(LayoutInflater inflater, ViewGroup container) {
        // A new sub view is made on each call. getSubView returns null until this method has run.
        subView = new SVerticalListSubView(getContext());
        LinearLayout.LayoutParams subViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (needAdjustHeight()) {
            subViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Inner scrolling is disabled only when the control type is FRAME.
        subView.setInnerScrollEnabled(getAdvancedControl().getControlType() != ControlType.FRAME);
        container.addView(subView, subViewLayoutParams);
    }

    @Override
    protected IAdvancedListSubView getSubView() {
        return subView;
    }

}
