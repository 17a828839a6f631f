/*
 * Aims the shared text-share flow at the Facebook app by supplying its package name and its
 * display name.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.config.controls.PostFacebookButton;
import com.solrafen.norranex.values.SFormValue;

public class PostFacebookListener extends PostToSocialListener {

    public PostFacebookListener(Context context, PostFacebookButton facebookButton, SFormValue formValue) {
        super(context, facebookButton, formValue);
    }

    @Override
    protected String getAppPackageName() {
        // This package is set on the send intent, so only this app is targeted.
        return "com.facebook.katana";
    }

    @Override
    protected String getAppName() {
        return "Facebook";
    }
}
