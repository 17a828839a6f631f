package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.config.UserLoginInfo;

/**
 * Told when a user has logged in or signed up.
 */
public interface LoginListener {

    void onLogin(UserLoginInfo userInfo);
}
