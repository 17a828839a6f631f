/*
 * The settings entry that acts as login or logout, depending on the current user. With no user
 * (the EMPTY_USER sentinel) it shows the "not registered" summary and a login title. Otherwise it
 * shows the user's name in the summary and a logout title. The constructors set this once; update
 * refreshes it after a login change.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.utils.Utils;

public class UserInfoPreference extends Preference {
    public UserInfoPreference(Context context) {
        super(context);
        initPreference();
    }

    public UserInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference();
    }

    private void initPreference() {
        update();
    }

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference();
    }

    public void update() {
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        if (userInfo == UserLoginInfo.EMPTY_USER) {
            setSummary(Utils.getLocalString("loginNotRegisteredText"));
            setTitle(Utils.getLocalString("loginButton"));
        } else {
            // The summary is built as the localized placeholder, ": " and the user's name, for
            // example "Name: Anna" when the placeholder reads "Name".
            setSummary(Utils.getLocalString("userNamePlaceholder") + ": " + userInfo.getName());
            setTitle(Utils.getLocalString("logoutButton"));
        }
    }

}
