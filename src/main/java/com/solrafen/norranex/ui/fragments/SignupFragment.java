/*
 * Presents a registration dialog that collects an email, user name, password and optional member
 * id. It validates them, sends a sign-up request and, on success, closes and reports the resulting
 * login to a LoginListener. onCreateView builds the UI, wires two checkable options that toggle on
 * tap, and installs the sign-up handler, which reads the form fields from the stored root view at
 * click time. The NewNorranexRequestor created in onCreate carries the sign-up call and is
 * released in onDestroy. Failures while building the view or sending the request are logged rather
 * than thrown.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.ui.LoginResponseHandler;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class SignupFragment extends DialogFragment {
	private static final String TAG = SignupFragment.class.getName();
	/**
	 * Root of the inflated layout, kept so that the click handler can look up the form fields when
	 * the button is pressed.
	 */
	private View view;
	private NewNorranexRequestor requestor;
	private LoginListener listener;
	/**
	 * Loaded in onCreateView; the member type decides whether the member id field is shown.
	 */
	Config config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestor = new NewNorranexRequestor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.signup_layout, container, false);
		// The feature request has to precede the dialog's content being set, so it is made during
		// view creation.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		try {
			config = NorranexApplication.getConfig();
			Button btnSignup = (Button) view.findViewById(R.id.btn_signup);

			// One listener serves both options: CheckedTextView does not toggle itself on click,
			// so each tap flips the checked state here.
			View.OnClickListener checkedTextViewOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckedTextView checkedTextView = (CheckedTextView) view;
					checkedTextView.setChecked(!checkedTextView.isChecked());
				}
			};
			CheckedTextView receiveEmails = (CheckedTextView) view.findViewById(R.id.checkBox_receive_emails);
			receiveEmails.setOnClickListener(checkedTextViewOnClickListener);

			CheckedTextView showLocation = (CheckedTextView) view.findViewById(R.id.checkBox_use_location);
			showLocation.setOnClickListener(checkedTextViewOnClickListener);

			config = NorranexApplication.getConfig();
			// Only the ownerAssigned member type reveals the member id label and field.
			if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {
				TextView txt = (TextView) view.findViewById(R.id.textView5);
				txt.setVisibility(View.VISIBLE);
				EditText edit = (EditText) view.findViewById(R.id.txt_member_id);
				edit.setVisibility(View.VISIBLE);
			}

			btnSignup.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					Utils.hideKeyboard(v.getContext(), v);
					// Disabled to block repeat submissions; it is re-enabled on a validation
					// failure or onError, and left disabled once registration succeeds and the
					// dialog closes.
					v.setEnabled(false);
					try {
						final EditText txtLogin = (EditText) view.findViewById(R.id.txt_signup_email);
						final EditText txtPass = (EditText) view.findViewById(R.id.txt_signup_password);
						final EditText txtName = (EditText) view.findViewById(R.id.txt_signup_username);
						final EditText memberId = (EditText) view.findViewById(R.id.txt_member_id);
						String password = txtPass.getText().toString();
						String username = txtName.getText().toString();
						String email =  txtLogin.getText().toString();
						// The three-argument validation returns an empty string when all fields
						// pass; otherwise its text is shown and no request is sent.
						String errorMessage = LoginUtils.validateUserCredentials(email, username, password);
						if (!errorMessage.isEmpty()) {
							Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
							v.setEnabled(true);
							return;
						}
						// The handler receives the user name, not the email, together with the
						// password.
						LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), username, password, new BasicLoginResponseHandler.LoginResponseListener() {
							@Override
							public void onLogin(UserLoginInfo userInfo) {
								dismiss();
								// The activity is checked before the toast because the response
								// can arrive after the fragment has been detached.
								if (SignupFragment.this.getActivity() != null) {
									Toast.makeText(SignupFragment.this.getActivity(), Utils.getLocalString("signupSuccessMessage", "You have successfully registered"), Toast.LENGTH_LONG).show();
								}
								if (listener != null) {
									listener.onLogin(userInfo);
								}
							}

							@Override
							public void onError() {
								v.setEnabled(true);
							}
						});
						String appId = NorranexApplication.getConfig().getAppId();
						// Fields the form does not collect are passed as null, and an empty member
						// id also becomes null, so a hidden or blank field sends no member id. The
						// app id is read from the current configuration at click time.
						requestor.signupUser(txtLogin.getText().toString(), password, username, null, null, null,
							null, null, StringUtils.isEmpty(memberId.getText()) ? null : memberId.getText().toString(),
							null, appId, loginResponseHandler.getAsyncHandler());
					} catch (Exception exc) {
						Log.e(TAG, "On signup", exc);
					}
				}
			});
			localize(view);
		} catch (Exception exc) {
			Log.e(TAG, "Signup activity", exc);
		}
		return view;
	}

	/**
	 * LoginFragment passes its own listener here before showing this dialog, so a completed
	 * sign-up is reported the same way as a login.
	 */
	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	private void localize(View view) {
		ViewUtils.localizeView(view, R.id.textView1, "userNamePlaceholder");
		ViewUtils.localizeView(view, R.id.textView2, "sortEmailAddressHeader");
		ViewUtils.localizeView(view, R.id.textView3, "passwordPlaceholder");
		ViewUtils.localizeView(view, R.id.btn_signup, "signupButton");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requestor.destroy();
	}
}
