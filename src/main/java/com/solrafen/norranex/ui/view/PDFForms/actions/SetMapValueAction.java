/*
 * Lets the user pick a location in LocationInActivity and writes it into a PDF form field in one
 * of four forms chosen by type. run first asks the location strategy to check location access.
 * Whether that check completes or fails, it starts the activity with a request code from
 * ActivityResultBus, tied to an SBundle naming the parent control, the "map" result type and the
 * field id. The chosen SLocationValue comes back through setExternalValue, which converts it and
 * passes the string on through notifyValueChanged.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.view.PDFForms.FieldType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.values.SLocationValue;

import rx.Subscriber;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SetMapValueAction extends SetValueFromActivityAction {
	public static final int MAP_COORDINATES = 1;
	public static final int MAP_IMAGE_LINK = 2;
	public static final int MAP_ADDRESS = 3;
	public static final int MAP_IMAGE = 4;

	private int type;

	public SetMapValueAction(Context context, String controlId, String title, PdfField itemOptions, int type) {
		super(context, title, itemOptions, controlId);
		this.type = type;
	}

	@Override
	public int getIcon() {
		// MAP_IMAGE and any unknown type keep the map_image icon.
		int iconId = R.drawable.map_image;
		switch (type) {
			case MAP_COORDINATES:
				iconId = R.drawable.map_coordinates;
				break;
			case MAP_IMAGE_LINK:
				iconId = R.drawable.map_link;
				break;
			case MAP_ADDRESS:
				iconId = R.drawable.map_text_address;
				break;
			case MAP_IMAGE:
				break;
		}
		return iconId;
	}

	@Override
	public void setExternalValue(Object value) {
		// The value must be an SLocationValue; any other type throws ClassCastException here.
		SLocationValue location = (SLocationValue) value;
		String valueString = "";
		switch (type) {
			case MAP_COORDINATES:
				valueString = location.toString();
				break;
			case MAP_IMAGE_LINK:
				// If parsing the path or covering the link throws, the error is logged and the
				// empty string is sent.
				try {
					Uri uri = Uri.parse(location.getPath());
					valueString = PdfViewer.coverNotUploadedLink(uri.getPath());
				} catch (Exception e) {
					Log.e(PdfViewer.TAG, e.getMessage(), e);
				}
				break;
			case MAP_ADDRESS:
				valueString = location.getDescription();
				break;
			case MAP_IMAGE:
				// Loads the map image synchronously at the field's width and height, then saves it
				// under the path taken from the location's URI; the string returned by
				// saveBitmapToFile becomes the value.
				Bitmap mapImage = ImageLoader.getInstance().loadImageSync(location.getPath(),
						new ImageSize(getItemOptions().width, getItemOptions().height));
				Uri uri = Uri.parse(location.getPath());
				valueString = PdfViewer.saveBitmapToFile(mapImage, uri.getPath());
				break;
		}

		// TEXT_LOCATION fields ignore the type-based string and get JSON instead, shaped as
		// {"value":description,"additionalValues":{"location":location.toString(),"map_image":path}}.
		if (getItemOptions().itemType == FieldType.TEXT_LOCATION) {
			JsonObject valueJson = new JsonObject();
			JsonObject additionalValuesJson = new JsonObject();
			additionalValuesJson.addProperty("location", location.toString());
			additionalValuesJson.addProperty("map_image", location.getPath());
			valueJson.addProperty("value", location.getDescription());
			valueJson.add("additionalValues", additionalValuesJson);
			valueString = valueJson.toString();
		}

		notifyValueChanged(valueString);
	}

	@Override
	public void run() {
		super.run();
		startLocationActivity();
	}

	private void startLocationActivity() {
		// The context must be an RxPermissionDispatcherActivity. onNext's result is ignored, and
		// the activity opens on completion and on error alike.
		LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) getContext())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() {
						startIntent();
					}

					@Override
					public void onError(Throwable e) {
						startIntent();
					}

					@Override
					public void onNext(Boolean aBoolean) {

					}
				});
	}

	private void startIntent() {
		SBundle sBundle = new SBundle(getParentControlId());
		// The request code links the later activity result back to this SBundle.
		int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
		Intent intent = new Intent(getContext(), LocationInActivity.class);
		intent.putExtra("fieldId", getItemOptions().fieldId);
		sBundle.getBundle().putString("activityResultType", "map");
		sBundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
		getActivityStarter().startActivityForResult(intent, requestCode);
	}


}
