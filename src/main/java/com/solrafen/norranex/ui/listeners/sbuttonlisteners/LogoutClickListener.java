/*
 * Copies the logout button's mode and consumer id into a LogoutParams and hands it to
 * LoginUtils.logout, which does the actual logout.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.utils.LoginUtils;

public class LogoutClickListener implements Executor {
    private final LogoutButton logoutButton;

    public LogoutClickListener(LogoutButton button) {
        this.logoutButton = button;
    }

    @Override
    public void execute() {
        LoginUtils.LogoutParams params = new LoginUtils.LogoutParams();
        params.mode = logoutButton.getMode();
        params.consumerId = logoutButton.getConsumerId();
        LoginUtils.logout(params);
    }
}
