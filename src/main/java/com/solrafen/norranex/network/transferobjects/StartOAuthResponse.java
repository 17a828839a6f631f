/*
 * Plain holder for the reply to starting an OAuth sign-in, carrying the authentication URL and the
 * user login info, each read and written through a plain getter and setter.
 */
package com.solrafen.norranex.network.transferobjects;

import com.solrafen.norranex.config.UserLoginInfo;

public class StartOAuthResponse {
    private String authenticationUrl;
    private UserLoginInfo user;

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public void setAuthenticationUrl(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    public UserLoginInfo getUser() {
        return user;
    }

    public void setUser(UserLoginInfo user) {
        this.user = user;
    }
}
