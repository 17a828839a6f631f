/*
 * Opens sign-up when its button runs: if the app config names a default sign-up form, a new value
 * for that form is pushed to the form manager; otherwise a SignupFragment dialog is shown through
 * the activity's fragment manager.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.FragmentTransaction;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.LoginListener;
import com.solrafen.norranex.ui.fragments.SignupFragment;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SignupClickListener  implements Executor {
	
	private Activity activity;
	
	public SignupClickListener(Activity activity) {
		this.activity = activity;
	}

    @Override
    public void execute() {
		
		Config config = NorranexApplication.getConfig();
		String defaultSignUpFormId = config.getDefaultSignUpFormId();
		// isBlank treats null, empty and whitespace-only ids alike, so any of them falls back to
		// the built-in sign-up dialog.
		boolean useCustomForm = !StringUtils.isBlank(defaultSignUpFormId);
		if (useCustomForm) {
			SFormValue formValue = new SFormValue(defaultSignUpFormId);
			NorranexApplication.getFormManager().pushForm(formValue);
		}
		else {
			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
			SignupFragment signupFragment = new SignupFragment();
			signupFragment.setListener(new LoginListener() {
				@Override
				public void onLogin(UserLoginInfo userInfo) {
					// the dialog's LoginResponseHandler has logged the user in and announced it
				}
			});
			// DialogFragment.show with a transaction commits it itself, so ft needs no separate
			// commit.
			signupFragment.show(ft,"dialog");
		}
		
	}

}
