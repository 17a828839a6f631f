/*
 * run checks the camera permission. If the scanner intent resolves to an activity, it starts it
 * with a request code tied to an SBundle that marks the result as scanBarCode for this field;
 * otherwise it logs and shows a toast. The returned SCodeValue is turned, by type, into a link to
 * the code image, the code text or the image path, and then reported through notifyValueChanged.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.WriteExternalStoragePermissionHelper;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.values.SCodeValue;

/**
 * Scans a bar or QR code for the field: a link to the code image (uploaded at submit), the code text,
 * or the code image itself. The scan comes back as "scanBarCode" and is given here as an SCodeValue.
 */
public class SetBarCodeValueAction extends SetValueFromActivityAction {
	/**
	 * Type constants start at 1; the switch below has no case for any other number.
	 */
	public static final int CODE_IMAGE_LINK = 1;
	public static final int CODE_VALUE = 2;
	public static final int CODE_IMAGE = 3;

	private int type;

	public SetBarCodeValueAction(Context context, String controlId, String title, PdfField itemOptions, int type) {
		super(context, title, itemOptions, controlId);
		this.type = type;
	}

	@Override
	public int getIcon() {
		return R.drawable.barcode_image;
	}

	@Override
	public void setExternalValue(Object value) {
		SCodeValue codeValue = (SCodeValue) value;
		// the code could not be read
		if (codeValue == null) {
			return;
		}
		// Keeps its start value for a type outside the three constants, and that value is still
		// reported.
		String valueString = "";
		switch (type) {
			case CODE_IMAGE_LINK:
				valueString = PdfViewer.coverNotUploadedLink(codeValue.getPath());
				break;
			case CODE_VALUE:
				valueString = codeValue.getTextValue();
				break;
			case CODE_IMAGE:
				valueString = codeValue.getPath();
				break;
		}
		notifyValueChanged(valueString);
	}

	@Override
	public void run() {
		super.run();
		startScannerActivity();
	}

	private void startScannerActivity() {
		WriteExternalStoragePermissionHelper.checkPermission(getContext(), Manifest.permission.CAMERA,
				"Camera permission is needed to use the scanner", new Runnable() {
					@Override
					public void run() {
						startIntent();
					}
				});
	}

	private void startIntent() {
		Intent intent = new ScannerIntentBuilder(getContext()).build();
		// A null intent, or one that resolves to no activity, takes the else branch, so the code
		// never tries to start an intent that nothing handles.
		if (intent != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
			SBundle sBundle = new SBundle(getParentControlId());
			// A request code is made only when a scanner exists, so no bundle is registered for a
			// scan that never starts.
			int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
			intent.putExtra("fieldId", getItemOptions().fieldId);
			sBundle.getBundle().putString("activityResultType", "scanBarCode");
			sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
			getActivityStarter().startActivityForResult(intent, requestCode);
		} else {
			Log.e(PdfViewer.TAG, "No scanners found on device");
			Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
		}
	}
}
