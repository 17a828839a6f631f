/*
 * The target .m4a file is chosen when the action is built, so every run of one instance records to
 * the same file. run checks the microphone permission and then starts the recorder on that file.
 * Its request code is tied to an SBundle that marks the result as audio for this field. The
 * returned uri string is reduced to its path and reported as a link.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.soundrecorder.SoundRecorderIntentBuilder;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.WriteExternalStoragePermissionHelper;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;

import java.io.File;

/**
 * Records a sound for an audio field; the field gets a link to the record (uploaded at submit).
 * The record comes back as "audio" and is given here as a file uri.
 */
public class SetAudioValueAction extends SetValueFromActivityAction {
	private final File resultFile;

	public SetAudioValueAction(Context context, String controlId, String title, PdfField itemOptions) {
		super(context, title, itemOptions, controlId);
		// Named parentControlId_millis.m4a in the app's media storage; the time makes names differ
		// between actions built for the same control.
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
		// The recorder intent is built only inside the callback handed to the permission helper.
		WriteExternalStoragePermissionHelper.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO,
				"Microphone permission is needed to record audio", new Runnable() {
					@Override
					public void run() {
						startIntent();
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
}
