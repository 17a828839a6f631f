/*
 * A form fragment for a custom login or signup control, identified by a control id that survives
 * recreation through saved state. It logs a user activity each time its view is built and turns on
 * the action bar Up button. While resumed it listens on the EventBus for login changes and, when
 * one qualifies, pops the back stack to leave the form.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.common.UserActivitySender;
import com.solrafen.norranex.ui.view.FormManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomLoginSignupFormFragment extends FormFragment {

	private String controlId;

	/**
	 * Sets the id both on the field and in the arguments, with DEFAULT navigation actions and
	 * direction 1 for the base form.
	 */
	public static CustomLoginSignupFormFragment create(String controlId) {
		CustomLoginSignupFormFragment customLoginForm = new CustomLoginSignupFormFragment();
		customLoginForm.controlId = controlId;

		Bundle args = new Bundle();
		args.putSerializable("action_from", FormManager.NavigationAction.DEFAULT);
		args.putSerializable("action_to", FormManager.NavigationAction.DEFAULT);
		args.putInt("navigationDirection", 1);
		args.putString("controlId", controlId);

		customLoginForm.setArguments(args);
		return customLoginForm;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (view != null) {
			view.setBackgroundColor(NorranexApplication.getAppTheme().getBackgroundColor());
		}

		// A recreated fragment is built through the no-argument constructor, so the field starts
		// null and is restored here from the key saved in onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey("CustomLoginFormControlId")) {
			controlId = savedInstanceState.getString("CustomLoginFormControlId");
		}

		// Sent on every view creation, so rotating the screen logs the activity again.
		UserActivitySender.sendActivity("Custom login from settings", controlId);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		NorranexApplication.getInstance().getAppModule().getActionBarPresenter().setDisplayHomeAsUpEnabled(getActivity(), true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("CustomLoginFormControlId", controlId);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering in onPause, paired with registering in onResume, limits event delivery to
		// when the fragment is in the foreground and never leaves it registered twice.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBus.getDefault().register(this);
	}

	/**
	 * MAIN delivery makes the fragment manager calls below run on the UI thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BusMessages.UserInfoChanged userInfoChanged) {
		// The form closes when the new login is not anonymous, or when the app module reports no
		// reload is needed; an anonymous login that needs a reload leaves the form open.
		if (!userInfoChanged.loginInfo.isAnonymous() || !NorranexApplication.getInstance().getAppModule().shouldReloadAfterLoginChange(userInfoChanged.loginInfo)) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();

			// Pop everything up to and including the first back stack entry, or just the top one if the stack is empty
			if (fragmentManager.getBackStackEntryCount() > 0) {
				fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				fragmentManager.popBackStack();
			}
        }
    }
}
