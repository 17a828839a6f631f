/*
 * Collects values from a form and shares them when a share button runs. execute hands the start of
 * the background task to FormView.updateValue as a callback, so the share list is read only when
 * that method runs it. Views that are not forms get no such step. The task shows a progress
 * dialog. It then builds the item list off the main thread, optionally waiting for a screenshot
 * taken on the UI thread. Finally it dismisses the dialog and starts either ShareInputListActivity
 * with the list, or a system chooser for ACTION_SEND built from the button's predefined address,
 * subject and message.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.ui.activities.ShareInputListActivity;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareSubmit implements Executor {

    private static final String TAG = ShareSubmit.class.getSimpleName();

	/**
	 * Cast to View in the constructor and in the screenshot helper, so it must be an Android View;
	 * its root view is what the screenshot captures.
	 */
	private SView view;
	private Context context;
	private ShareButton shareButton;
	private SFormValue formValue;
	private List<Control> buttons;
    private View parentView;
	/**
	 * Shared by onPreExecute and onPostExecute; it stays null when showing the dialog failed,
	 * which is why dismissal checks for null.
	 */
	private ProgressDialog dialog;

    public ShareSubmit(ShareButton shareButton, SView view, SFormValue formValue, List<Control> buttons, View parentView) {
		this.shareButton = shareButton;
		this.formValue = formValue;
		this.view = view;
		// The context comes from the view, and the screenshot path casts it to Activity, so
		// screenshots need a view hosted directly in an Activity.
		this.context = ((View) this.view).getContext();
		this.buttons = buttons;
        this.parentView = parentView;
	}

    @Override
    public void execute() {
        Runnable process = new Runnable() {
            @Override
            public void run() {
                new ShareAsyncTask().execute();
            }
        };
        if (parentView instanceof FormView) {
            ((FormView) parentView).updateValue(process);
        } else {
            // A non-form parent has nothing to update, so the task starts at once on the calling
            // thread.
            process.run();
        }
    }


    private class ShareAsyncTask extends AsyncTask<Void, Void, ArrayList<SValue>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A failure to show the dialog is only logged, so the share still goes ahead without a
            // progress indicator.
            try{
                dialog = ProgressDialog.show(context, "", context.getString(R.string.loadingLabel), true);
            }
            catch (Exception e){
                Log.e(TAG, e.getMessage());
            }
        }

        @Override
        protected ArrayList<SValue> doInBackground(Void... params) {
            ArrayList<SValue> shareItemList;
            // Buttons that share only predefined content need no items, so they skip the
            // screenshot and value collection and get an empty list.
            if (!shareButton.isSharePredefinedOnly()) {
                shareItemList = new ArrayList<SValue>();
                /*
				 * If attached screenshot, create a new SImage value for it, then add that image
				 * value to the shareItemList
				 */
                if (shareButton.isAttachScreenshot()) {
                    try {
						/* Capture screenshot on main thread */
                        ScreenshotRunnable doScreenshot = new ScreenshotRunnable();
                        final Activity parentActivity = (Activity) context;
                        // The worker holds the runnable's monitor before posting it, and the UI
                        // thread can enter its synchronized block only once the worker waits, so
                        // the notify cannot be missed; the while loop also covers spurious
                        // wakeups.
                        synchronized (doScreenshot) {
                            parentActivity.runOnUiThread(doScreenshot);
                            while (!doScreenshot.isScreenshotFinished()) {
                                doScreenshot.wait();
                            }
                        }
						/* Create image value for screenshot */
                        SImageValue screen = new SImageValue();
						File screenshot = doScreenshot.getScreenshot();
						screen.setPath(screenshot.getPath());
                        shareItemList.add(screen);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                        Toast.makeText(context, Utils.getLocalString("screenShotError", "Error while taking screenshot"),
                                Toast.LENGTH_LONG).show();
                    }
                }
			/* Loop through buttons and add their non-empty shared values */
                for (Control norranexButton : buttons) {
                    // Only sharing-enabled buttons with a non-null, non-empty value in formValue
                    // contribute; for example, a screenshot plus three sharing buttons of which
                    // one is empty gives three items.
                    if (norranexButton.isSharingEnabled()) {
                        SValue value = formValue.getValueByControlId(norranexButton.getControlId());
                        if (value != null && !value.isEmpty()) {
                            shareItemList.add(value);
                        }
                    }
                }
            }else{
				/* Otherwise, create a new list */
                shareItemList = new ArrayList<>();
            }
            return shareItemList;
        }

        @Override
        protected void onPostExecute(ArrayList<SValue> shareItemList) {
            try{
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            catch (Exception e){
                Log.e(TAG, e.getMessage());
            }
            if (!shareButton.isSharePredefinedOnly()) {
                /* True if sharing freeform text / custom recipient, launch share input list activity */
                Intent intent = new Intent(context, ShareInputListActivity.class);
                // An ArrayList goes in as a Serializable extra, so every SValue in it must
                // serialize for the intent to be delivered.
                intent.putExtra("shareItems", shareItemList);
                intent.putExtra("shareButtonId", shareButton.getControlId());
                context.startActivity(intent);
            } else {
                /* False if using predefined options and not pulling any text from buttons */
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses, hence the one-element array around the
                // single predefined address.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { shareButton.getEmailAddress() });
                intent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
                intent.putExtra(Intent.EXTRA_TEXT,
                        UserLoginInfo.replaceUserTags(shareButton.getMessage(), NorranexApplication.getInstance().getUserInfo()));
                context.startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
            }
        }



		/* Helper class to take the screenshot file on UI thread */
        private class ScreenshotRunnable implements Runnable {
            private File screenshot;
            private volatile boolean screenshotFinished = false;

            @Override
			public void run() {
                // The root view is captured, so the screenshot covers the whole window rather than
                // just this view.
                screenshot = ViewUtils.makeScreenShot(((View) view).getRootView());
				synchronized (this) {
					/* Notify when capture complete */
					screenshotFinished = true;
					notify();
				}
			}

            private boolean isScreenshotFinished() {
				return screenshotFinished;
            }

            public File getScreenshot() {
                return screenshot;
            }
		}
	}

}
