/*
 * Shares plain text to one social app, which each subclass picks, through an ACTION_SEND intent.
 * When the button names a text field, the text comes from that field of the form's datasource
 * item; otherwise it is the button's fixed post text. The intent and the app's display name are
 * then passed to Utils.runExternalApp.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.config.controls.PostToSocialButton;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public abstract class PostToSocialListener implements Executor {

    private final PostToSocialButton button;
    protected final SFormValue formValue;
    protected Context context;

    public PostToSocialListener(Context context, PostToSocialButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // setPackage limits the send intent to this one app, so Android shows no chooser of other
        // apps.
        share.setPackage(getAppPackageName());

        String text = makeShareText();

        share.putExtra(android.content.Intent.EXTRA_TEXT, text);
        Utils.runExternalApp(context, getAppName(), share);
    }

    private String makeShareText() {
        String shareText;
        String textFieldId = button.getTextFieldId();
        // A null, empty or whitespace field id falls back to the post text. A field id that is
        // named but absent, or an item that is null or empty, gives "" and not the post text.
        if (StringUtils.isNotBlank(textFieldId)) {

            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            if (datasourceItem != null && !datasourceItem.isEmpty()
                    && datasourceItem.getRawValues().containsKey(textFieldId)) {

                // The cast assumes the raw value is a String; any other type throws
                // ClassCastException, and a stored null is shared as null.
                shareText = (String) datasourceItem.getRawValues().get(textFieldId);
            } else {
                shareText = "";
            }
        } else {
            shareText = button.getPostText();
        }
        return shareText;
    }

    protected abstract String getAppName();

    protected abstract String getAppPackageName();
}
