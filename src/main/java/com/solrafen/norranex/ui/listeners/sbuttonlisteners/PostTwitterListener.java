/*
 * Aims the shared text-share flow at the Twitter app by supplying its package name and its display
 * name.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.config.controls.PostTwitterButton;
import com.solrafen.norranex.values.SFormValue;

public class PostTwitterListener extends PostToSocialListener {

    public PostTwitterListener(Context context, PostTwitterButton button, SFormValue formValue) {
        super(context, button, formValue);
    }

    @Override
    protected String getAppPackageName() {
        // This package is set on the send intent, so only this app is targeted.
        return "com.twitter.android";
    }

    @Override
    protected String getAppName() {
        return "Twitter";
    }
}
