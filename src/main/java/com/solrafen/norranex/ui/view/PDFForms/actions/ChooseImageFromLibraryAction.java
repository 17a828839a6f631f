/*
 * run asks the gallery for an image through ACTION_PICK. The request code is tied to an SBundle
 * that records the result type and the field id. When the path comes back, setExternalValue passes
 * it through PdfViewer.coverNotUploadedLink for a link or PdfViewer.prepareImage for an image,
 * then reports it through notifyValueChanged.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;

/**
 * Picks an image of the gallery for the field: the image itself, or a link to it (uploaded at submit).
 * The picked image comes back as "chooseFromLibrary" and is given here as a file path.
 */
public class ChooseImageFromLibraryAction extends SetValueFromActivityAction {
	public static final int LINK_TYPE = 0;
	public static final int IMAGE_TYPE = 1;
	private int type;

	public ChooseImageFromLibraryAction(Context context, String controlId, String title, PdfField itemOptions, int type) {
		super(context, title, itemOptions, controlId);
		this.type = type;
	}

	@Override
	public int getIcon() {
		// A type other than the two constants keeps the gallery icon.
		int iconId = R.drawable.image_from_gallery;
		switch (type) {
			case LINK_TYPE:
				iconId = R.drawable.photo_link;
				break;
			case IMAGE_TYPE:
				iconId = R.drawable.image_from_gallery;
				break;
		}
		return iconId;
	}

	@Override
	public void setExternalValue(Object value) {
		try {
			// Any failure, including a value that is not a String, is logged and no change is
			// reported. A type outside the constants reports the path unchanged.
			String valueString = (String) value;
			switch (type) {
				case LINK_TYPE:
					valueString = PdfViewer.coverNotUploadedLink(valueString);
					break;
				case IMAGE_TYPE:
					valueString = PdfViewer.prepareImage(valueString);
					break;
			}
			notifyValueChanged(valueString);
		} catch (Exception e) {
			Log.e(PdfViewer.TAG, e.getMessage(), e);
		}
	}

	@Override
	public void run() {
		super.run();
		startIntent();
	}

	private void startIntent() {
		SBundle sBundle = new SBundle(getParentControlId());
		// The request code ties the coming result to this bundle, whose result type and field id
		// are set just below.
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.putExtra("fieldId", getItemOptions().fieldId);
		sBundle.getBundle().putString("activityResultType", "chooseFromLibrary");
		sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
		getActivityStarter().startActivityForResult(intent, requestCode);
	}
}
