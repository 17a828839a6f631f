/*
 * Fills a PDF form field with a photo taken by the device camera app, either as an image or as a
 * link depending on type. Each instance reserves one target JPEG file named from the parent
 * control id and its creation time. run requests the camera permission and, once it is granted,
 * starts the capture intent writing to that file, registering an SBundle with ActivityResultBus so
 * the result can be matched. The resulting path string is later passed to setExternalValue, which
 * adjusts it for the type, prepares the image and notifies the listener.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;

import java.io.File;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionResult;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SetPhotoValueAction extends SetValueFromActivityAction {
	public static final int LINK_TYPE = 0;
	public static final int PHOTO_TYPE = 1;
	private int type;
	/**
	 * Fixed at construction, so every run of the same action targets the same file.
	 */
	private final File resultFile;

	public SetPhotoValueAction(Context context, String controlId, String title, PdfField itemOptions, int type) {
		super(context, title, itemOptions, controlId);
		this.type = type;
		resultFile = InternalStorageProvider.getInstance().getAppStorage().pictures()
				.newFile(getParentControlId() + "_" + System.currentTimeMillis() + ".jpg");
	}

	@Override
	public int getIcon() {
		int iconId = R.drawable.camera;
		switch (type) {
			case LINK_TYPE:
				iconId = R.drawable.photo_link;
				break;
			case PHOTO_TYPE:
				iconId = R.drawable.camera;
				break;
		}
		return iconId;
	}

	@Override
	public void setExternalValue(Object value) {
		// Any failure, including a value that is not a String, is logged and no value is sent.
		try {
			String valueString = (String) value;
			switch (type) {
				case LINK_TYPE:
					// LINK_TYPE wraps the path with coverNotUploadedLink before prepareImage;
					// PHOTO_TYPE passes it through unchanged.
					valueString = PdfViewer.coverNotUploadedLink(valueString);
					break;
				case PHOTO_TYPE:
					valueString = (String) value;
					break;
			}
			valueString = PdfViewer.prepareImage(valueString);
			notifyValueChanged(valueString);
		} catch (Exception e) {
			Log.e(PdfViewer.TAG, e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		super.run();
		startPhotoActivity();
	}

	public File getResultFile() {
		return resultFile;
	}

	private void startPhotoActivity() {
		new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
			.requestPermissionResultEach(Manifest.permission.CAMERA)
			.subscribe(new Action1<PermissionResult>() {
				@Override
				public void call(PermissionResult permissionResult) {
					// There are three outcomes. A permission missing from the manifest shows a
					// toast, and a granted one starts the camera. A denial shows the rationale
					// only when Android reports that one should be shown; otherwise nothing
					// happens.
					if (!permissionResult.isContainsInManifest()) {
						Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
					} else if (permissionResult.isGranted()) {
						startIntent();
					} else {
						boolean shouldShowRequestPermissionRationale =
								RxPermissionDispatcher.shouldShowRequestPermissionRationale(
										((Activity) getContext()), Manifest.permission.CAMERA);

						if (shouldShowRequestPermissionRationale) {
							doShowRationale();
						}
					}
				}
			});
	}

	private void startIntent() {
		SBundle sBundle = new SBundle(getParentControlId());
		int requestCode = ActivityResultBus.getInstance()
				.generateRequestCode(sBundle);
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra("fieldId", getItemOptions().fieldId);
		// The camera app gets a URI converted for the file provider, while the bundle below stores
		// the plain file URI string under the same key.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileUtils.convertUriForFileProvider(getContext(), getResultFile()));

		sBundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getResultFile()).toString());
		sBundle.getBundle().putString("activityResultType", "photo");
		sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);

		getActivityStarter().startActivityForResult(intent, requestCode);
	}

	private void doShowRationale() {
		// The message text is fixed, while the button labels are looked up by key, with English
		// fallbacks.
		PermissionDialog.Builder.withContext(getContext())
				.setMessage("Camera permission is needed to use the scanner")
				.setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
				.setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
				.build()
				.showExplanation();
	}
}
