/*
 * Reads navigation settings from the "navigationSettings" key of a config object, deserializing it
 * with the supplied Gson, or builds defaults when the key is missing. The defaults are bottom tab
 * navigation, no user info and no header image.
 */
package com.solrafen.norranex.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class NavigationSettings implements Serializable {

	public static final int BOTTOM_TAB = 0;
	public static final int SIDE_NAVIGATION = 1;

	private int navigationType;
	private boolean showUserInfo;
	private String headerImageUrl;

	public static NavigationSettings fromJson(JsonObject jsonConfig, Gson configGson) {
		NavigationSettings navigationSettings;
		if (!jsonConfig.has("navigationSettings")) {
			navigationSettings = makeDefaultNavigationSettings();
		} else {
			// The value under the key must be a JSON object for getAsJsonObject to succeed. Fields
			// the JSON leaves out keep their Java defaults, and an absent navigationType reads as
			// 0, which equals BOTTOM_TAB.
			JsonObject navigationThemeJson = jsonConfig.get("navigationSettings").getAsJsonObject();
			navigationSettings = configGson.fromJson(navigationThemeJson, NavigationSettings.class);
		}
		return navigationSettings;
	}

	private static NavigationSettings makeDefaultNavigationSettings() {
		NavigationSettings navigationSettings = new NavigationSettings();
		navigationSettings.setNavigationType(NavigationSettings.BOTTOM_TAB);
		navigationSettings.setShowUserInfo(false);
		navigationSettings.setHeaderImageUrl(null);
		return navigationSettings;
	}

	public void setNavigationType(int navigationType) {
		this.navigationType = navigationType;
	}

	public void setShowUserInfo(boolean showUserInfo) {
		this.showUserInfo = showUserInfo;
	}

	public void setHeaderImageUrl(String headerImageUrl) {
		this.headerImageUrl = headerImageUrl;
	}

	public int getNavigationType() {
		return navigationType;
	}

	/**
	 * Reports the showUserInfo field under a name that refers to side navigation.
	 */
	public boolean isShowSideNavigationUserInfo() {
		return showUserInfo;
	}

	public String getHeaderImageUrl() {
		return headerImageUrl;
	}
}
