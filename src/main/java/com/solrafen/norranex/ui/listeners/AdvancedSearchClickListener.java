/*
 * Opens the advanced search dialog when a view is clicked: it builds a fresh search fragment,
 * passes it the refreshable to call back into and the control's id under the "guid" argument, then
 * shows it as a dialog tagged "dialog".
 */
package com.solrafen.norranex.ui.listeners;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.fragments.AdvancedSearchFragment;

public class AdvancedSearchClickListener implements View.OnClickListener {
    private AdvancedControl advancedControl;
    private Refreshable refreshable;

    public AdvancedSearchClickListener(AdvancedControl advancedControl, Refreshable refreshable) {
        this.advancedControl = advancedControl;
        this.refreshable = refreshable;
    }

    @Override
    public void onClick(View view) {
        // The cast requires the clicked view's context to be an Activity; any other context makes
        // this throw a ClassCastException.
        FragmentTransaction ft = ((Activity) view.getContext()).getFragmentManager().beginTransaction();
        AdvancedSearchFragment newFragment = new AdvancedSearchFragment();
        newFragment.setRefreshable(refreshable);

        Bundle bundle = new Bundle();
        bundle.putString("guid", advancedControl.getControlId());
        newFragment.setArguments(bundle);
        newFragment.show(ft, "dialog");
    }

}
