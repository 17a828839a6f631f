/*
 * Hosts a Google map with one floating annotation popup that follows the last tapped marker. The
 * constructor inflates the layout, builds the popup through the factory and starts asynchronous
 * map creation; onMapReady then sends map clicks and marker clicks back to this object. A marker
 * tap fills the popup from form values looked up on the AdvancedMapView, pans the camera to make
 * room and starts a main-thread loop that moves the popup each frame. Tapping the map or the popup
 * hides it and stops that loop, and OnMapContainerListener reports these events outward.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.values.SFormValue;

import java.lang.ref.WeakReference;

public class SMapViewContainer extends FrameLayout
		implements View.OnClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	private final static String TAG = SMapViewContainer.class.getSimpleName();

	/**
	 * Held weakly and empty until onMapReady, so every reader must handle get() returning null.
	 */
	private WeakReference<GoogleMap> map = new WeakReference<GoogleMap>(null);
	private final AnnotationView annotationView;
	private final SMapView mapView;
	private Handler handler;
	private Runnable positionUpdaterRunnable;
	/**
	 * Pixel offsets measured on each marker tap: half the popup width and its full height;
	 * markerHeight stays 0 until setMarkerHeight is called.
	 */
	private int popupXOffset;
	private int popupYOffset;
	private int markerHeight;

	private Marker marker;
	private OnMapContainerListener mapContainerListener;
	private AdvancedMapView advancedMapView;

	public SMapViewContainer(Context context, AnnotationViewFactory annotationViewFactory) {
		super(context);

        LayoutInflater.from(context).inflate(R.layout.map_container_layout, this, true);
        mapView = (SMapView) findViewById(R.id.custom_map_view);

        // Inflated with this as parent only to get FrameLayout params, not attached; the factory's
        // view is added next, after the map, so it draws above it.
        View contents = LayoutInflater.from(getContext()).inflate(R.layout.map_cell, this, false);
		annotationView = annotationViewFactory.create(contents);
        View annotationContainerView = annotationView.getView();
        addView(annotationContainerView);
        annotationContainerView.setOnClickListener(this);

        initializeMapView();

        handler = new Handler(Looper.getMainLooper());
	}

	public void initializeMapView() {
		// The map view gets its lifecycle calls from this container: create here, then resume and
		// pause on window attach and detach.
		mapView.onCreate(null);
		mapView.getMapAsync(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		mapView.onResume();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the position loop before pausing so no frames are posted while detached.
		stop();
		mapView.onPause();

		super.onDetachedFromWindow();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		MapsInitializer.initialize(getContext());

		map = new WeakReference<GoogleMap>(googleMap);

		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(true);

		googleMap.setOnMapClickListener(this);
		googleMap.setOnMarkerClickListener(this);

		if (mapContainerListener != null) {
			mapContainerListener.mapCreated(googleMap);
		}
	}

	@Override
	public void onClick(View v) {
		hideAnnotationView();
		// The popup belongs to the last tapped marker, so that marker is passed on; nothing is
		// reported if no marker was tapped yet.
		if (mapContainerListener != null && marker != null) {
			mapContainerListener.onClickAnnotationView(marker);
		}
	}

	@Override
	public void onMapClick(LatLng latLng) {
		hideAnnotationView();
		if (mapContainerListener != null) {
			// A null marker tells the listener that no marker is selected any more.
			mapContainerListener.onMarkerClick(null);
		}
	}

	public void hideAnnotationView() {
		if (annotationView != null) {
			annotationView.getView().setVisibility(View.GONE);
		}
		// Hiding also ends the position loop, since the runnable only moves a visible popup.
		stop();
	}

	private class PositionUpdaterRunnable implements Runnable {

		/**
		 * MIN_VALUE makes the first frame always differ and place the popup; later frames change
		 * layout only when the marker's screen point moved.
		 */
		private int lastXPosition = Integer.MIN_VALUE;
		private int lastYPosition = Integer.MIN_VALUE;

		@Override
		public void run() {
			if (handler != null) {
				// Reschedules itself first, every 16 ms (1000 / 60 in integer math), so the loop
				// runs until stop removes the handler's callbacks.
				handler.postDelayed(this, 1000l / 60);
				if (marker != null && annotationView != null) {
					LatLng trackedPosition = marker.getPosition();
					if (trackedPosition != null && annotationView.getView().getVisibility() == VISIBLE) {
						WeakReference<GoogleMap> mapRef = getMapReference();
						GoogleMap map = mapRef.get();
						if (map != null) {
							Projection pr = map.getProjection();
							Point targetPosition = pr.toScreenLocation(trackedPosition);

							if (lastXPosition != targetPosition.x || lastYPosition != targetPosition.y) {
								View view = annotationView.getView();
								FrameLayout.LayoutParams overlayLayoutParams = (LayoutParams) view.getLayoutParams();
								// Centers the popup horizontally on the marker's screen x.
								overlayLayoutParams.leftMargin = targetPosition.x - popupXOffset;
								boolean popupDown = isPopupDown(trackedPosition);
								// Markers at latitude 0 or above get the popup below the point;
								// others get it above, clear of the marker height. Example: y 400,
								// popup height 120, marker height 40 gives top 240.
								if (popupDown) {
									overlayLayoutParams.topMargin = targetPosition.y;
								} else {
									overlayLayoutParams.topMargin = targetPosition.y - popupYOffset -markerHeight;
								}
								view.setLayoutParams(overlayLayoutParams);

								lastXPosition = targetPosition.x;
								lastYPosition = targetPosition.y;
							}
						}
					}
				}
			}
		}
	}

	private void start() {
		// The first run happens only after the current main-thread work, so the offsets set later
		// in onMarkerClick are ready when it runs.
		handler = new Handler(Looper.getMainLooper());
		positionUpdaterRunnable = new PositionUpdaterRunnable();

		handler.post(positionUpdaterRunnable);
	}

	private void stop() {
		if (handler != null) {
			// Removing all callbacks and nulling the field ends the loop; the runnable also checks
			// the field for null.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/**
	 * Returns a weak reference to the encapsulated {@link GoogleMap}.
	 */
	public WeakReference<GoogleMap> getMapReference() {
		return map;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		WeakReference<GoogleMap> mapRef = getMapReference();
		GoogleMap map = mapRef.get();
		boolean handled;
		this.marker = marker;

		SFormValue annotationFormValue = advancedMapView.getAnnotationFormValue(marker.getId());
		View view = annotationView.getView();
		if (map != null && annotationFormValue != null) {
			int orientation;
			// Orientation follows the same latitude rule as isPopupDown: 1 when the popup goes
			// below, 2 when above.
			if (marker.getPosition().latitude >= 0) {
				orientation = 1;
			} else {
				orientation = 2;
			}
			annotationView.setOrientation(orientation);
			annotationView.setValues(annotationFormValue);
			view.setVisibility(VISIBLE);
			start();

			// Measures the popup at its natural size so its width and height are known before it
			// is laid out.
			view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

			LatLng trackedPosition = this.marker.getPosition();
			Projection projection = map.getProjection();

			Point cameraPoint = projection.toScreenLocation(trackedPosition);
			popupXOffset = view.getMeasuredWidth() / 2;
			popupYOffset = view.getMeasuredHeight();

			boolean popupDown = isPopupDown(trackedPosition);

			// Moves the camera target half a popup height past the marker, on the popup's side, so
			// both fit on screen. Example: marker at y 500, popup height 200, popup below: target
			// y 600, so the marker ends 100 px above center.
			if (popupDown) {
				cameraPoint.y = cameraPoint.y + popupYOffset / 2;
			} else {
				cameraPoint.y = cameraPoint.y - popupYOffset / 2;
			}

			LatLng newCameraLocation = projection.fromScreenLocation(cameraPoint);
			// During the 500 ms animation the marker moves on screen; the running loop keeps the
			// popup attached to it.
			map.animateCamera(CameraUpdateFactory.newLatLng(newCameraLocation), 500, null);

			if (mapContainerListener != null) {
				mapContainerListener.onMarkerClick(marker);
			}
			handled = true;
		} else {
			view.setVisibility(GONE);
			handled = false;
		}
		return handled;
	}

	private boolean isPopupDown(LatLng position) {
		return position.latitude >= 0;
	}

	public void setAdvancedMapView(AdvancedMapView advancedMapView) {
		this.advancedMapView = advancedMapView;
	}

	public void setMarkerHeight(int markerHeight) {
		this.markerHeight = markerHeight;
	}

	public void setMapContainerListener(OnMapContainerListener mapContainerListener) {
		this.mapContainerListener = mapContainerListener;
	}

	public interface OnMapContainerListener {
		void onClickAnnotationView(Marker marker);
		void onMarkerClick(Marker marker);
		void mapCreated(GoogleMap map);
	}

}
