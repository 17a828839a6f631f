/*
 * Sends a forgot-password request for an email address taken either from a TextView or from a
 * form's login-signup input. onClick hides the keyboard and shows a dialog when offline. Otherwise
 * it resolves the email, stops with a toast if it is blank, and calls the requestor
 * asynchronously, showing a toast on success text or on an API error. execute serves the
 * form-based case by passing the stored view to onClick.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.LoginSignUpInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordListener implements View.OnClickListener, Executor {

	private String email;
	private TextView emailInput;
	private NewNorranexRequestor requestor;
    private SFormValue formValue;
    private View view;

    public static final String TAG = ForgotPasswordListener.class.getSimpleName();

    /**
     * TextView form: formValue and view stay null, so the email is read from the text field and
     * this instance is meant for onClick, not execute.
     */
    public ForgotPasswordListener(TextView email, NewNorranexRequestor requestor) {
    	this.emailInput = email;
    	this.requestor = requestor;
    }

    /**
     * Form form: the SView must also be an Android View, or this cast throws ClassCastException.
     */
    public ForgotPasswordListener(SView sView, SFormValue sFormValue, NewNorranexRequestor requestor) {
        this.formValue = sFormValue;
        this.requestor = requestor;
        this.view = (View) sView;
    }

	@Override
	public void onClick(View v) {
		final Context context = v.getContext();
		// Uses the clicked view's window token to close the soft keyboard before any dialog or
		// toast.
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		if (!Utils.isConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
					.setCancelable(false)
					.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
            // A form value takes priority over the text field. If neither is set, email keeps
            // whatever the last click stored.
            if (formValue != null) {
                email = getEmail();
            } else if (emailInput != null) {
                email = emailInput.getText().toString();
            }

			// isBlank also treats null and whitespace-only input as missing, so no request is sent
			// for them.
			if (StringUtils.isBlank(email)) {
				Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage"), Toast.LENGTH_LONG).show();
                return;
			}

            try {
                requestor.getForgotPassword(email, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Only a response containing "Success" shows the confirmation; any other
                        // success body is silently ignored.
                        if (result.contains("Success")) {
                            Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage","Email with password was send on your email."), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Only NorranexApiException messages are shown; other failures produce no
                        // feedback.
                        if (e instanceof NorranexApiException) {
                            NorranexApiException norranexHttpError = (NorranexApiException) e;
                            String message = norranexHttpError.getMessage();
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception exc) {
                Log.e(TAG, exc.getMessage(), exc);
            }
		}
	}

    @Override
    public void execute() {
        // Needs the SView constructor, since the TextView constructor leaves view null.
        onClick(view);
    }

    /**
     * Finds the form's control in the global config and scans all of its pages for
     * LoginSignUpInput controls whose login field is "email". It returns null when the config, the
     * control or its pages are missing.
     */
    private String getEmail() {
        String controlId = formValue.getControlId();
        Config config = NorranexApplication.getConfig();
        String email = null;
        if (config == null) {
            return email;
        }

        Control control = config.getControlById(controlId);

        if (control == null || control.getPages() == null) {
            return email;
        }

        // Every page and control is scanned, so when several inputs match, the last one wins, and
        // a last match with no value resets the email to null.
        for (NorranexPage page : control.getPages()) {
            for (Control button : page.getControls()) {
                if (button instanceof LoginSignUpInput) {
                    LoginSignUpInput signUpInput = (LoginSignUpInput) button;
                    if ("email".equals(signUpInput.getLoginField())) {
                        controlId = ((LoginSignUpInput) button).getControlId();
                        SValue value = formValue.getValueByControlId(controlId);
                        if (value != null) {
                            email = value.getTextValue();
                        } else {
                            email = null;
                        }
                    }
                }
            }
        }

        return email;
    }
}
