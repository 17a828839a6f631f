/*
 * Switches the app to the tab with the given id. It checks that the config and the tab exist, logs
 * a tab click, and bumps the app-wide interstitial ad counter when ads on tabs are enabled. A
 * logout tab triggers a logout. Any other tab is shown either through the form manager's tab
 * switch, when an activity is given, or by pushing a new form value for the tab.
 */
package com.solrafen.norranex.ui.listeners;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.UserActivitySender;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

public class TabChanger {
	private static final String TAG = TabChanger.class.getSimpleName();

	public void changeTab(String tabId, AppCompatActivity activity) {
		Config config = NorranexApplication.getConfig();
		if (config == null) {
			Log.e(TAG, "Config is null");
			return;
		}
		Control tab = config.getControlById(tabId);
		if (tab == null) {
			Log.e(TAG, "Control not found in config: tabId = " + tabId);
			return;
		}
		// The click is reported only after the tab is found, so unknown ids are never logged as
		// activity.
		UserActivitySender.sendActivity("ClickedTabNative", tabId);

		final NorranexApplication norranexApplication = NorranexApplication.getInstance();
		InterstitialAdSettings interstitialAdSettings = config.getInterstitialAdSettings();

		if (interstitialAdSettings != null) {
			// Each tab change adds one to the shared counter, e.g. from 2 to 3; the ad settings
			// being null or disabled leave it untouched.
			if (interstitialAdSettings.isShowAdsOnTabs()) {
				int adBoundsCount = norranexApplication.getAdBoundsCount();
				adBoundsCount = adBoundsCount + 1;
				norranexApplication.setAdBoundsCount(adBoundsCount);
			}
		}

		List<Control> controls = tab.getControls();
		// A tab counts as logout when it is a LogoutButton itself or holds exactly one control
		// that is a LogoutButton.
		if ((controls != null && controls.size() == 1 && controls.get(0) instanceof LogoutButton) || (tab instanceof LogoutButton)) {
			LoginUtils.logout();
		} else {
			// With an activity, the options menu is invalidated so it is rebuilt for the new tab;
			// without one, the tab is opened as a new form on the form manager's stack.
			if(activity != null){
				NorranexApplication.getFormManager().changeTab(tabId);
				activity.invalidateOptionsMenu();
			}else {
				SFormValue value = new SFormValue(tabId);
				NorranexApplication.getFormManager().pushForm(value);
			}
		}
	}
}
