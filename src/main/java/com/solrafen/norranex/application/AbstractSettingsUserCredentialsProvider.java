/*
 * Keeps the logged-in user's info in a SharedPreferences file named by the subclass's key, with an
 * in-memory copy read lazily on the first getUserInfo. storeUserInfo and clear update that copy
 * under the lock and then write or wipe the preferences; storing a null user is handled as clear.
 */
package com.solrafen.norranex.application;

import android.content.SharedPreferences;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.LoginUtils;

public abstract class AbstractSettingsUserCredentialsProvider implements UserCredentialsProvider {

    private UserLoginInfo cachedUserInfo = null;
    private final Object userInfoCacheLocker = new Object();

    @Override
    public UserLoginInfo getUserInfo() {
        synchronized (userInfoCacheLocker) {
            // Only the first call reads preferences; later calls return the same object until
            // storeUserInfo or clear replaces it.
            if (cachedUserInfo == null) {
                SharedPreferences sharedPreferences = getUserInfoPreferences();
                cachedUserInfo = LoginUtils.loginInfoFromPreferences(sharedPreferences);
            }
        }
        return cachedUserInfo;
    }

    private SharedPreferences getUserInfoPreferences() {
        return PreferenceManager.getSharedPreferences(getUserInfoKey());
    }

    @Override
    public void storeUserInfo(UserLoginInfo userInfo) {
        synchronized (userInfoCacheLocker) {
            cachedUserInfo = userInfo;
        }
        // The preferences are written outside the lock, after the cached copy has already changed.
        if (userInfo != null) {
            LoginUtils.storeUserInfoToPreferences(getUserInfoPreferences(), userInfo, "");
        } else {
            clear();
        }
    }

    @Override
    public void clear() {
        synchronized (userInfoCacheLocker) {
            cachedUserInfo = null;
        }
        // With the cached copy already null, the next getUserInfo rereads the now-cleared
        // preferences.
        getUserInfoPreferences().edit().clear().apply();
    }

    protected abstract String getUserInfoKey();
}
