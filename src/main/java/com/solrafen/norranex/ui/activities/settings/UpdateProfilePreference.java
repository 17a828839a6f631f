/*
 * A settings entry for opening the profile update dialog, with a localized title. It is enabled
 * only while a user is logged in, meaning the current user is not the EMPTY_USER sentinel. The
 * constructors apply this state once, and update can be called again whenever the login changes.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.utils.Utils;

public class UpdateProfilePreference extends Preference {
    public UpdateProfilePreference(Context context) {
        super(context);
        initPreference();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference();
    }

    private void initPreference() {
        update();
    }

    /**
     * The title is set again on each call, so a changed localized string shows on the next
     * refresh.
     */
    public void update() {
        setTitle(Utils.getLocalString("settingsUpdateProfileButton"));
        UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
        setEnabled(userInfo != UserLoginInfo.EMPTY_USER);
    }
}
