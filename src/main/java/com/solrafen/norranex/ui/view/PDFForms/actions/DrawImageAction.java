package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * Draws (a signature, a drawing, or over the field's image) in DrawActivity; the field gets the drawing
 * itself or a link to it (uploaded at submit). The drawing comes back as "drawPhotoOption" and is given
 * here as a file uri.
 */
public class DrawImageAction extends SetValueFromActivityAction {
	public static final int LINK_TYPE = 0;
	public static final int IMAGE_TYPE = 1;
	private int type;
	private boolean transparent;

	public DrawImageAction(Context context, String controlId, String title, PdfField itemOptions, int type) {
		this(context, controlId, title, itemOptions, type, false);
	}

	/**
	 * @param transparent draw on a transparent page instead of a white one
	 */
	public DrawImageAction(Context context, String controlId, String title, PdfField itemOptions, int type,
			boolean transparent) {
		super(context, title, itemOptions, controlId);
		this.type = type;
		this.transparent = transparent;
	}

	@Override
	public int getIcon() {
		return R.drawable.signature;
	}

	@Override
	public void setExternalValue(Object value) {
		String path = Uri.parse((String) value).getPath();
		String valueString = path;
		switch (type) {
			case LINK_TYPE:
				valueString = PdfViewer.coverNotUploadedLink(path);
				break;
			case IMAGE_TYPE:
				valueString = path;
				break;
		}
		notifyValueChanged(valueString);
	}

	@Override
	public void run() {
		super.run();
		startIntent();
	}

	private void startIntent() {
		SBundle sBundle = new SBundle(getParentControlId());
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
		Intent intent = new Intent(getContext(), DrawActivity.class);
		PdfField field = getItemOptions();
		// an image field is drawn over; a link field starts a new drawing
		if (type == IMAGE_TYPE && StringUtils.isNotEmpty(field.value)) {
			intent.putExtra("image_uri", field.value);
		}
		intent.putExtra("src_width", field.width);
		intent.putExtra("src_height", field.height);
		intent.putExtra("control_id", getParentControlId());
		intent.putExtra("transparent_drawing", transparent);
		intent.putExtra("fieldId", field.fieldId);
		sBundle.getBundle().putString("activityResultType", "drawPhotoOption");
		sBundle.getBundle().putInt("fieldId", field.fieldId);
		getActivityStarter().startActivityForResult(intent, requestCode);
	}
}
