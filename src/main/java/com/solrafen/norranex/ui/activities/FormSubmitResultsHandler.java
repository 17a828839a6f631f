/*
 * Turns the action results of one form submit into a single outcome and shows it. Any failed
 * result makes the submit fail, and the message becomes the joined failure texts. Otherwise the
 * message is the text of the last successful login or server message/HTML result, and a URL answer
 * is opened in another app during the loop. The message appears in an alert dialog when
 * showMessages is on. The listener hears onHandled or onError only after that dialog is dismissed,
 * or at once when nothing is shown.
 */
package com.solrafen.norranex.ui.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.submit.actionResult.LoginSignupActionResult;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the user what the submit of a form gave: the errors, or the message of the form or of its
 * actions (a "serverRequest" answer in its response type); logs in the user of a login or sign-up form.
 */
public class FormSubmitResultsHandler {

    private static final String TAG = FormSubmitResultsHandler.class.getSimpleName();

    /**
     * Called once per handle() run with the overall outcome; without a listener the outcome is
     * only shown.
     */
    public interface HandleListener {

        void onHandled();

        void onError();
    }

    private final Control control;
    private final List<ActionResult> results;
    /**
     * On by default; when false, handle() shows no dialog and reports to the listener straight
     * away.
     */
    private boolean showMessages = true;
    private HandleListener handleListener;

    public FormSubmitResultsHandler(Context context, Control control, List<ActionResult> results) {
        this.control = control;
        this.results = results;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public void setHandleListener(HandleListener handleListener) {
        this.handleListener = handleListener;
    }

    /**
     * @return the event that the results of a submit made without the user give, or null
     */
    public static Object getEventBusMessage(List<ActionResult> results) {
        // Returns on the first successful login or sign-up result whose user is activated; a
        // successful login with an inactive user yields no event, and so does an empty list,
        // giving null.
        for (ActionResult result : results) {
            if (result instanceof LoginSignupActionResult && result.isSuccess()) {
                UserLoginInfo userInfo = ((LoginSignupActionResult) result).getUserInfo();
                if (userInfo.isActivated()) {
                    return new BusMessages.UserInfoChanged(userInfo);
                }
            }
        }
        return null;
    }

    public void handle(Context context) {
        // Starts true and is cleared by any failed result, so one failure among many successes
        // makes the whole submit fail.
        boolean success = true;
        StringBuilder errors = new StringBuilder();
        CharSequence message = null;
        for (ActionResult result : results) {
            // Null entries are skipped and count neither as success nor failure.
            if (result == null) {
                continue;
            }
            String text = result.getResult();
            if (!result.isSuccess()) {
                success = false;
                if (StringUtils.isNotBlank(text)) {
                    // Failure texts are joined by newlines, so "Bad name" then "Bad mail" gives
                    // "Bad name\nBad mail"; blank texts add nothing.
                    errors.append(errors.length() > 0 ? "\n" : "").append(text);
                }
            } else if (result instanceof LoginSignupActionResult) {
                LoginSignupActionResult loginResult = (LoginSignupActionResult) result;
                UserLoginInfo userInfo = loginResult.getUserInfo();
                // Only an activated user is logged in with the password kept in the result; the
                // result text is used as the message either way.
                if (userInfo.isActivated()) {
                    LoginUtils.loginUser(userInfo, loginResult.getPassword());
                }
                // Any non-null text, even a blank one, keeps the form's own success message from
                // being used below; a blank message then shows no dialog.
                message = text;
            } else if (FormAction.ACTION_TYPE_SERVER.equals(result.getActionType()) && StringUtils.isNotBlank(text)) {
                if (FormAction.RESPONSE_TYPE_URL.equals(result.getResponseType())) {
                    // A URL answer opens at once inside the loop, before any dialog, and leaves
                    // the message unchanged.
                    openUrl(context, text.trim());
                } else if (FormAction.RESPONSE_TYPE_HTML.equals(result.getResponseType())) {
                    message = Html.fromHtml(text);
                } else if (FormAction.RESPONSE_TYPE_MESSAGE.equals(result.getResponseType())) {
                    message = text;
                }
            }
        }
        if (!success) {
            // A failure discards any success message gathered above and shows the joined errors,
            // or the localized "error" text when every failed result had a blank text.
            message = errors.length() > 0 ? errors.toString() : Utils.getLocalString("error", "Unknown error");
        } else if (message == null && control instanceof UniversalForm) {
            // Only when no result gave a message does a UniversalForm fall back to its configured
            // success message.
            message = ((UniversalForm) control).getSuccessfulSubmitMessage();
        }

        final boolean handled = success;
        if (showMessages && StringUtils.isNotBlank(message)) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish(handled);
                        }
                    })
                    .show();
        } else {
            finish(handled);
        }
    }

    /**
     * Without a listener this does nothing.
     */
    private void finish(boolean success) {
        if (handleListener != null) {
            if (success) {
                handleListener.onHandled();
            } else {
                handleListener.onError();
            }
        }
    }

    private static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can view the address, the failure is only logged and the submit still
            // counts as a success.
            Log.e(TAG, "No activity opens " + url, e);
        }
    }
}
