/*
 * Presents a login dialog that validates an email and password, then sends either a standard or an
 * operation-specific login request. On success it closes and notifies a LoginListener. newInstance
 * stores an operation name and consumer id only when both are given; onCreateView copies them into
 * fields, and onLogin uses their presence to choose the command. The NewNorranexRequestor created
 * in onCreate is shared by the login and forgot-password actions and released in onDestroy. The
 * sign-up button replaces this dialog with either a SignupFragment dialog or a form fragment,
 * depending on configuration.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.CustomUserLoginCommand;
import com.solrafen.norranex.network.commands.UserLoginCommand;
import com.solrafen.norranex.ui.BasicLoginResponseHandler;
import com.solrafen.norranex.ui.LoginResponseHandler;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.ForgotPasswordListener;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends DialogFragment implements View.OnClickListener {

	private static final String TAG = LoginFragment.class.getSimpleName();
	private EditText txtLogin;
	private EditText txtPassword;
	private NewNorranexRequestor requestor;
	private LoginListener loginListener;
	/**
	 * Both stay null unless newInstance received two non-null values; onLogin treats that pair as
	 * the switch to the custom login command.
	 */
	private String operationName = null;
	private String consumerId = null;
	private Config config;

	public static LoginFragment newInstance(String operationName, String consumerId) {

		LoginFragment fragment = new LoginFragment();

		// Supplying only one of the two values is the same as supplying neither: no arguments are
		// set, and the standard login runs.
		if (operationName != null && consumerId != null) {
			Bundle args = new Bundle();
			args.putString("operationName", operationName);
			args.putString("consumerId", consumerId);
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance and destroyed in onDestroy; the login button and the
		// forgot-password listener both use it.
		requestor = new NewNorranexRequestor();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			operationName = arguments.getString("operationName");
			consumerId = arguments.getString("consumerId");
		}
		View view = inflater.inflate(R.layout.login_layout, container, true);
		// A window feature must be requested before the dialog's content is set, which is why it
		// happens while the view is being created.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		config = NorranexApplication.getConfig();
		// Without a configuration only the layout and localization are applied, and no click
		// listeners are attached.
		if (config != null) {
			// Only the ownerAssigned member type reveals the member id label and field; onLogin
			// does not read that field.
			if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {
				TextView txt = (TextView) view.findViewById(R.id.label_member_id);
				txt.setVisibility(View.VISIBLE);
				EditText edit = (EditText) view.findViewById(R.id.txt_member_id);
				edit.setVisibility(View.VISIBLE);
			}
			txtLogin = (EditText) view.findViewById(R.id.txt_login_email);
			txtPassword = (EditText) view.findViewById(R.id.txt_login_password);

			final Button btnLogin = (Button) view.findViewById(R.id.btn_login);
			btnLogin.setOnClickListener(this);

			TextView btnForgot = (TextView) view.findViewById(R.id.btn_forgot_password);
			btnForgot.setOnClickListener(new ForgotPasswordListener(txtLogin, requestor));

			if (LoginUtils.isSignUpEnabled()) {
				TextView labelSignup = (TextView) view.findViewById(R.id.label_signup);
				labelSignup.setVisibility(View.VISIBLE);

				Button btnSignup = (Button) view.findViewById(R.id.btn_signup);
				btnSignup.setVisibility(View.VISIBLE);
				btnSignup.setOnClickListener(this);

			}
		}
		// Runs whether or not config is present, so the labels are localized in both cases.
		localize(view);
		return view;
	}

	private void localize(View view) {
		ViewUtils.localizeView(view, R.id.label_login_email, "sortEmailAddressHeader");
		ViewUtils.localizeView(view, R.id.label_login_password, "passwordPlaceholder");
		ViewUtils.localizeView(view, R.id.label_signup, "loginNotRegisteredText");
		ViewUtils.localizeView(view, R.id.label_member_id, "memberIdPlaceholder");
		ViewUtils.localizeView(view, R.id.btn_login, "loginButton");
		ViewUtils.localizeView(view, R.id.btn_forgot_password, "loginForgotPasswordText");
		ViewUtils.localizeView(view, R.id.btn_signup, "signUpNowButton");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requestor.destroy();
	}

	/**
	 * Runs after super.onStart has shown the dialog and its window exists, making the dialog span
	 * the screen width while its height follows its content.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	/**
	 * Shared handler for the login and sign-up buttons, told apart by view id; clicks from other
	 * ids are ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login:
				onLogin(v);
				break;
			case R.id.btn_signup:
				onSignup(v);
				break;
		}
	}

	/**
	 * The button is disabled first so repeated taps cannot send several requests. It is re-enabled
	 * on a validation error or through the handler's onError callback. It stays disabled after
	 * success because the dialog is dismissed.
	 */
	private void onLogin(final View v) {
		v.setEnabled(false);
		Utils.hideKeyboard(v.getContext(), v);
		try {
			String username = txtLogin.getText().toString();
			String password = txtPassword.getText().toString();
			// An empty string means the credentials passed; any other text is the message shown to
			// the user, and no request is sent.
			String validationError = LoginUtils.validateUserCredentials(username, password);
			if (!validationError.isEmpty()) {
				Toast.makeText(getActivity(), validationError, Toast.LENGTH_LONG).show();
				v.setEnabled(true);
				return;
			}
			LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), username, password, new BasicLoginResponseHandler.LoginResponseListener() {
				@Override
				public void onLogin(UserLoginInfo userInfo) {
					dismiss();
					Toast.makeText(getActivity(), Utils.getLocalString("loginSuccessMessage", "Your login is successful."), Toast.LENGTH_LONG).show();
					if (loginListener != null) {
						loginListener.onLogin(userInfo);
					}
				}

				@Override
				public void onError() {
					v.setEnabled(true);
				}
			});

			String deviceId = Utils.getDeviceId();
			// With both values present, the operation-specific login runs and also needs the app
			// database id from config; otherwise the standard command is built from the app id and
			// the typed email.
			if (operationName != null && consumerId != null) {
				Integer appDbId = NorranexApplication.getConfig().getAppDbId();
				CustomUserLoginCommand customUserLoginCommand = new CustomUserLoginCommand.Builder(username, password)
					.setAppDbId(appDbId.toString())
					.setConsumerId(consumerId)
					.setOperation(operationName)
					.setDeviceId(deviceId)
					.build();
				requestor.doCustomUserLogin(customUserLoginCommand, loginResponseHandler.getAsyncHandler());
			} else {
				String appId = config.getAppId();
				UserLoginCommand userLoginCommand = new UserLoginCommand.Builder(appId)
					.setDeviceId(deviceId)
					.setEmail(username)
					.setPassword(password)
					.build();
				requestor.doUserLogin(userLoginCommand, loginResponseHandler.getAsyncHandler());
			}
		} catch (Exception exc) {
			// Exceptions raised while reading the fields or building the request are logged rather
			// than propagated into the click dispatch.
			Log.e(TAG, "On login button click", exc);
		}
	}

	/**
	 * This dialog is dismissed before the next screen is added. A null, empty or whitespace
	 * default form id shows a SignupFragment dialog that receives the same LoginListener, so a
	 * sign-up reports back like a login. Otherwise a form fragment replaces the activity's content
	 * view and goes on the back stack, so Back returns to the previous content.
	 */
	private void onSignup(View v) {
		Utils.hideKeyboard(v.getContext(), v);
		this.dismiss();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
			SignupFragment signupFragment = new SignupFragment();
			signupFragment.setListener(this.loginListener);
			signupFragment.show(ft, "dialog");
		} else {
			FormFragment formFragment = CustomLoginSignupFormFragment.create(config.getDefaultSignUpFormId());

			ft.replace(android.R.id.content, formFragment)
				.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
				.addToBackStack(null)
				.commit();
		}
	}
}
