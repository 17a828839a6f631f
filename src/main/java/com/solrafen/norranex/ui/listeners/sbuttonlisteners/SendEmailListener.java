/*
 * Builds a plain-text Android send intent from a stored address and message and shows it through
 * an app chooser.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;

public class SendEmailListener implements Executor {
    private Context context;
    private String emailText;
    private String emailAddress;

    public SendEmailListener(Context context, String emailText, String emailAddress) {
        this.emailText = emailText;
        this.emailAddress = emailAddress;
        this.context = context;
    }

    @Override
    public void execute() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // Neither string may be null, since equals is called on it; an empty address leaves the
        // recipient unset for the user to fill in.
        if (!emailAddress.equals("")) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        }
        if (!emailText.equals("")) {
            // The text is rewritten at send time using the application's current user info, not
            // the info at construction.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(emailText, NorranexApplication.getInstance().getUserInfo()));
        }
        // The chooser lets the user pick which app handles the send.
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
}
