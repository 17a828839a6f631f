/*
 * Stores, returns and clears the current user's login info.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.config.UserLoginInfo;

public interface UserCredentialsProvider {
    UserLoginInfo getUserInfo();

    void storeUserInfo(UserLoginInfo login);

    void clear();
}
