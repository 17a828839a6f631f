/*
 * Opens the login/signup form when a broadcast names a control that the app config resolves to a
 * LoginControl. The form fragment replaces the container given at construction under the tag
 * settingsFragment and adds a back-stack entry, so Back returns to the previous content. The
 * activity is held weakly, and one that has been collected or is finishing is left untouched.
 */
package com.solrafen.norranex.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.ui.fragments.CustomLoginSignupFormFragment;

import java.lang.ref.WeakReference;

public class SettingsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SettingsBroadcastReceiver.class.getName();
    private WeakReference<Activity> fragmentActivityRef;
    private int containerId;


    public SettingsBroadcastReceiver(Activity fragmentActivity, int containerId) {
        this.containerId = containerId;
        this.fragmentActivityRef = new WeakReference<Activity>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String controlId = intent.getStringExtra("controlId");
        // Any control that is not a LoginControl is ignored.
        if (NorranexApplication.getConfig().getControlById(controlId) instanceof LoginControl) {
            Fragment fragment = CustomLoginSignupFormFragment.create(controlId);
            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                if (!fragmentActivity.isFinishing()) {
                    try {
                        FragmentManager fragmentManager = fragmentActivityRef.get().getFragmentManager();
                        // The back-stack entry is named after the class of the fragment currently
                        // tagged settingsFragment, or, if there is none, after the new form
                        // fragment's class.
                        Fragment settingsFragment = fragmentManager.findFragmentByTag("settingsFragment");
                        String addToStackTag = null;

                        if (settingsFragment != null) {
                            addToStackTag = settingsFragment.getClass().getName();
                        } else {
                            addToStackTag = fragment.getClass().getName();
                        }

                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);

                        // Added in the same transaction as the replace, so Back reverses the
                        // replace and restores the previous fragment in the container.
                        transaction.addToBackStack(addToStackTag);

                        // Reusing the settingsFragment tag means a later broadcast finds this form
                        // as the current settings fragment and names its back-stack entry after
                        // it.
                        transaction.replace(containerId, fragment, "settingsFragment");
                        transaction.commit();
                    } catch (Exception e) {
                        // Any failure during the transaction is logged and swallowed, leaving the
                        // current screen as it was.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
