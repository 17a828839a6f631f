/*
 * Base for field actions whose value comes from another activity's result. It keeps the context,
 * the parent control id and an ActivityStarter that launches the activity. Subclasses implement
 * setExternalValue to turn the returned value into a field string.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;

public abstract class SetValueFromActivityAction extends SetItemValueAction {
	private Context context;
	private String parentControlId;
	private ActivityStarter activityStarter;

	public SetValueFromActivityAction(Context context, String title, PdfField itemOptions, String parentControlId) {
		super(title, itemOptions);
		this.context = context;
		this.parentControlId = parentControlId;
		// The context must be a TabBottomAppActivity, otherwise this cast throws. Results then go
		// to that activity unless setActivityStarter swaps in another starter, such as the
		// fragment one.
		activityStarter = activityStarter((TabBottomAppActivity) context);
	}

	public static ActivityStarter activityStarter(final Activity activity) {
		return new ActivityStarter() {
			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				activity.startActivityForResult(intent, requestCode);
			}
		};
	}

	/**
	 * Launching through a Fragment makes Android deliver the result to that fragment's
	 * onActivityResult instead of the activity's.
	 */
	public static ActivityStarter activityStarter(final Fragment fragment) {
		return new ActivityStarter() {
			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				fragment.startActivityForResult(intent, requestCode);
			}
		};
	}

	@Override
	public void run() {
		super.run();
	}

	protected String getParentControlId() {
		return parentControlId;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * @param value - type depends on the view implementation
	 */
	public abstract void setExternalValue(Object value);

	ActivityStarter getActivityStarter() {
		return activityStarter;
	}

	public void setActivityStarter(ActivityStarter activityStarter) {
		this.activityStarter = activityStarter;
	}

	public interface ActivityStarter {
		void startActivityForResult(Intent intent, int requestCode);
	}
}
