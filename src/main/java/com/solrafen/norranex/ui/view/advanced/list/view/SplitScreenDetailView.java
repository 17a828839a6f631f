/*
 * Shows a selected item's details in a FormView placed beside the list. attach wraps the form in
 * an overlay with a progress bar; until then showLoading and hideLoading do nothing. show builds a
 * fresh SFormValue from the item and a details control id. getState and loadState save and restore
 * the form's value and state through State, keyed by the form's control id.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.ColorUtils;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

public class SplitScreenDetailView implements DetailViewWrapper {

    private FormView detailsView = null;
    private ContentLoadingProgressBar progressBar = null;
    private String parentControlId;

    public SplitScreenDetailView(FormView detailsView, String parentControlId) {
        this.detailsView = detailsView;
        this.parentControlId = parentControlId;
    }

    @Override
    public void hideView() {
        detailsView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showView() {
        detailsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        if (progressBar != null){
            progressBar.show();
        }
    }

    @Override
    public void hideLoading() {
        if (progressBar != null){
            progressBar.hide();
        }
    }

    @Override
    public void attach(ViewGroup container) {
        // The layout is inflated with no parent, so it is added to the container by hand at the
        // end of this method.
        FrameLayout view = (FrameLayout) LayoutInflater.from(container.getContext()).
                inflate(R.layout.content_progress_overlay, null, false);
        // The overlay background is the theme background with its alpha scaled by 0.33.
        view.setBackgroundColor(ColorUtils.adjustAlpha(
                NorranexApplication.getAppTheme().getBackgroundColor(), (float) 0.33));
        // Index 0 puts the form first in the FrameLayout, so the progress bar is drawn on top of
        // it.
        view.addView(detailsView, 0);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.content_progress_bar);
        // The bar starts hidden, so nothing shows as loading until showLoading is called.
        progressBar.hide();
        container.addView(view);
    }

    @Override
    public void loadState(Serializable state) {
        if (state instanceof State) {
            State newState = (State) state;
            // State saved for another control id is ignored. The value is applied before the
            // form's own state is restored, and a null saved value leaves the current one in
            // place.
            if (newState.galleryDetailsStates.containsKey(detailsView.getControlId())) {
                if (newState.detailsViewValue != null)
                    detailsView.setValue(newState.detailsViewValue);
                detailsView.loadState(newState.galleryDetailsStates.get(detailsView.getControlId()));
            }
        }
    }

    @Override
    public Serializable getState() {
        State newState = new State();
        newState.detailsViewValue = detailsView.getValue();
        // The map holds exactly one entry, keyed by this form's control id, which is the key
        // loadState looks for.
        newState.galleryDetailsStates.put(detailsView.getControlId(), detailsView.getState());
        return newState;
    }

    @Override
    public void setActivityResults(Collection<SBundle> results) {
        detailsView.sendActivityResults(results);
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
        // parentItem is not used; the item is shown with the form's own control id.
        if (detailsView != null)
            show(item, detailsView.getControlId());
    }

    @Override
    public void show(DatasourceItem item, String detailsControlId) {
        detailsView.setParentControlId(parentControlId);
        //Show the details view
        SFormValue value =  new SFormValue(detailsControlId);
        value.setDatasourceItem(item);
        detailsView.setValue(value);
        detailsView.requestLayout();
    }

    /**
     * The fields are package-private so that getState and loadState in the enclosing class can
     * fill and read them directly.
     */
    public static class State implements Serializable {
        SFormValue detailsViewValue = null;
        HashMap<String, Serializable> galleryDetailsStates = new HashMap<>();
    }
}
