/*
 * Asks the user to confirm account removal and, on yes, sends the removal request through the
 * requestor, then logs out and re-renders the activity. If the request throws, an error dialog is
 * shown and the session is left as it was. No dialog appears when no user is logged in.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;

public class RemoveAccountButtonListener implements Executor {

	private static final String TAG = RemoveAccountButtonListener.class.getSimpleName();
	TabBottomAppActivity activity;
	NewNorranexRequestor requestor;
	public RemoveAccountButtonListener(TabBottomAppActivity activity, NewNorranexRequestor mNetworkingNorranex) {
		this.activity = activity;
		requestor = mNetworkingNorranex;
	}

	public void execute() {
		final UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
		// Compared by identity with the EMPTY_USER sentinel, so only that exact instance counts as
		// no user.
		if (userInfo != UserLoginInfo.EMPTY_USER) {
			new AlertDialog.Builder(activity)
			.setMessage(Utils.getLocalString("removeAccountConfirmationMessage", "Do you really want to remove your account?"))
			.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Dismissed first so the confirmation is gone before the request runs or an
					// error dialog opens.
					dialog.dismiss();
					try {
						String removeResult = requestor.removeUser();
						Log.d("RemoveAccount", "removeUser: " + removeResult);
					} catch (Exception e) {
						Log.e(TAG, "on REmoveUser", e);
						new AlertDialog.Builder(activity)
						.setMessage(Utils.getLocalString("removeAccountErrorMessage", "Your account could not be removed. Please try again."))
						.setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
						.create().show();
						// Returning here skips logout, keeping the user signed in after a failed
						// removal.
						return;
					}
					// Reached only when removeUser returned without throwing; renderApp then
					// redraws the activity after logout.
					LoginUtils.logout();

					activity.renderApp();
				}
			}).setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
	}
}
