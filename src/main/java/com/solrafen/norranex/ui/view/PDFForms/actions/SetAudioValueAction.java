package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionResult;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Records a sound for an audio field; the field gets a link to the record (uploaded at submit).
 * The record comes back as "audio" and is given here as a file uri.
 */
public class SetAudioValueAction extends SetValueFromActivityAction {
	private final File resultFile;

	public SetAudioValueAction(Context context, String controlId, String title, PdfField itemOptions) {
		super(context, title, itemOptions, controlId);
		resultFile = InternalStorageProvider.getInstance().getAppStorage().media()
				.newFile(getParentControlId() + "_" + System.currentTimeMillis() + ".m4a");
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_mic;
	}

	@Override
	public void setExternalValue(Object value) {
		String path = Uri.parse((String) value).getPath();
		notifyValueChanged(PdfViewer.coverNotUploadedLink(path));
	}

	@Override
	public void run() {
		super.run();
		startRecorderActivity();
	}

	private void startRecorderActivity() {
		new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
			.requestPermissionResultEach(Manifest.permission.RECORD_AUDIO)
			.subscribe(new Action1<PermissionResult>() {
				@Override
				public void call(PermissionResult permissionResult) {
					if (!permissionResult.isContainsInManifest()) {
						Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
					} else if (permissionResult.isGranted()) {
						startIntent();
					} else {
						boolean shouldShowRequestPermissionRationale =
								RxPermissionDispatcher.shouldShowRequestPermissionRationale(
										((Activity) getContext()), Manifest.permission.RECORD_AUDIO);

						if (shouldShowRequestPermissionRationale) {
							doShowRationale();
						}
					}
				}
			});
	}

	private void startIntent() {
		SBundle sBundle = new SBundle(getParentControlId());
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
		Intent intent = new SoundRecorderIntentBuilder(getContext())
				.setFile(Uri.fromFile(resultFile))
				.build();
		intent.putExtra("fieldId", getItemOptions().fieldId);
		sBundle.getBundle().putString("activityResultType", "audio");
		sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
		getActivityStarter().startActivityForResult(intent, requestCode);
	}

	private void doShowRationale() {
		PermissionDialog.Builder.withContext(getContext())
				.setMessage("Microphone permission is needed to record audio")
				.setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
				.setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
				.build()
				.showExplanation();
	}
}
