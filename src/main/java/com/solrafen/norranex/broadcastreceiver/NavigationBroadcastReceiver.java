/*
 * Turns a navigation broadcast into a FormFragment swap. The intent extras are copied into the
 * fragment's arguments under renamed keys. The fragment then replaces the view in the container
 * the intent names, with a slide animation picked by direction. The activity is held weakly, so a
 * receiver that outlives it does nothing. A sticky FormStackChanged event is posted on the default
 * EventBus before each replacement.
 */
package com.solrafen.norranex.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.ui.fragments.FormFragment;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.values.SFormValue;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class NavigationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = FormFragment.class.getName();
    /**
     * A weak reference keeps the receiver from holding the activity alive, so get() may return
     * null once the activity has been collected.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public NavigationBroadcastReceiver(Activity fragmentActivity) {
        this.fragmentActivityRef = new WeakReference<Activity>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int containerId = intent.getIntExtra("containerId", 0);
        // A missing or zero containerId leaves no target view, so the broadcast is ignored.
        if (containerId != 0) {
            String controlId = intent.getStringExtra("controlId");
            // Direction defaults to 0 when absent, which later picks the same animation as forward
            // (1).
            int navigationDirection = intent.getIntExtra("navigationDirection", 0);
            FormManager.NavigationAction actionFrom = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_from");
            FormManager.NavigationAction actionTo = (FormManager.NavigationAction) intent.getSerializableExtra("navigation_action_to");
            Fragment fragment = new FormFragment();
            Bundle args = new Bundle();
            args.putString("controlId", controlId);
            // Keys are renamed for the fragment: navigation_action_from becomes action_from and
            // navigation_action_to becomes action_to.
            args.putSerializable("action_from", actionFrom);
            args.putSerializable("action_to", actionTo);
            args.putInt("navigationDirection", navigationDirection);

            if (intent.hasExtra("resultValue")) {
                SFormValue value = (SFormValue) intent.getSerializableExtra("resultValue");
                args.putSerializable("formResult", value);
                // Returned start extras are forwarded only together with a result value; without
                // resultValue, return_start_extras is dropped.
                if (intent.hasExtra("return_start_extras")) {
                    Bundle callerArguments = intent.getBundleExtra("return_start_extras");
                    args.putBundle("returned_start_arguments", callerArguments);
                }
            }
            if (intent.hasExtra("start_extras")) {
                Bundle extras = intent.getBundleExtra("start_extras");
                args.putBundle("start_arguments", extras);
            }

            // Arguments are attached before the fragment is added, so the fragment can read them
            // when it is created.
            fragment.setArguments(args);

            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = fragmentActivityRef.get();
                // A finishing activity gets neither a transaction nor a FormStackChanged event.
                if (!fragmentActivity.isFinishing()) {
                    // Posted sticky, so subscribers that register later still receive the latest
                    // stack change; it is sent even if the commit below then throws.
                    EventBus.getDefault().postSticky(new BusMessages.FormStackChanged());
                    try {
                        FragmentManager fragmentManager = fragmentActivityRef.get().getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        // Setting the animation

                        switch (navigationDirection) {
                            // -1 slides the new form in from the left; 1 and any other value slide
                            // it in from the right.
                            case -1:
                                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                                break;
                            case 1:
                                transaction.setCustomAnimations(R.animator.slide_in_right,
                                        R.animator.slide_out_left);
                                break;
                            default:
                                transaction.setCustomAnimations(R.animator.slide_in_right,
                                        R.animator.slide_out_left);
                                break;
                        }
                        // replace removes whatever fragment is in the container and tags the new
                        // one mainFragment; no back-stack entry is added, so Back does not undo
                        // this swap.
                        transaction.replace(containerId, fragment, "mainFragment");
                        transaction.commit();
                    } catch (Exception e) {
                        // Any failure, such as the IllegalStateException raised by committing
                        // after the activity saved its state, is logged and swallowed.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
