/*
 * Implements DetailViewWrapper for lists whose detail opens as a separate form. Only the two show
 * methods act; the visibility, loading, attach and state methods do nothing, and getState returns
 * null. Showing an item counts one more detail view toward interstitial ads when that is
 * configured, then pushes an SFormValue carrying the item, with the parent control id in the
 * navigation arguments.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.os.Bundle;
import android.view.ViewGroup;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.values.SFormValue;

import java.io.Serializable;
import java.util.Collection;

/**
 * The detail view of a list shown as a form of its own: showing an item pushes the detail form
 * with the item over the current one.
 */
public class FullscreenDetailView implements DetailViewWrapper {
    private final UniversalForm detailViewForm;
    private final String parentControlId;

    public FullscreenDetailView(UniversalForm detailViewForm, String parentControlId) {
        this.detailViewForm = detailViewForm;
        this.parentControlId = parentControlId;
    }

    @Override
    public void hideView() {
    }

    @Override
    public void showView() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void show(DatasourceItem item, DatasourceItem parentItem) {
        // With no detail form configured nothing is shown; parentItem is not passed on.
        if (detailViewForm != null) {
            show(item, detailViewForm.getControlId());
        }
    }

    @Override
    public void show(DatasourceItem item, String detailViewId) {
        NorranexApplication norranexApplication = NorranexApplication.getInstance();
        InterstitialAdSettings interstitialAdSettings =
                NorranexApplication.getConfig().getInterstitialAdSettings();
        // The counter moves only when ad settings exist and ads on detail views are enabled; the
        // pre-increment stores the old count plus one, so 2 becomes 3.
        if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnDetailViews()) {
            int adBoundsCount = norranexApplication.getAdBoundsCount();
            norranexApplication.setAdBoundsCount(++adBoundsCount);
        }

        SFormValue formValue = new SFormValue(detailViewId);
        formValue.setDatasourceItem(item);
        Bundle args = new Bundle();
        // The id of the list that opened the detail is passed under the key "parentControlId" with
        // the push.
        args.putString("parentControlId", parentControlId);
        NorranexApplication.getFormManager().pushForm(formValue,
                FormManager.NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW, args);
    }

    @Override
    public void attach(ViewGroup detailViewRoot) {
        // the detail form is shown on its own, not inside the list
    }

    @Override
    public void loadState(Serializable state) {
    }

    @Override
    public Serializable getState() {
        // This view keeps no state, so there is nothing to return, and loadState ignores what it
        // gets.
        return null;
    }

    @Override
    public void setActivityResults(Collection<SBundle> sBundles) {
    }
}
