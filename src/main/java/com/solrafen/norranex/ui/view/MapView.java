/*
 * A RelativeLayout that embeds a Google MapFragment and, on each refresh, redraws it with
 * caller-supplied markers plus a blue dot at the device location. The constructor inflates the
 * layout and commits the fragment. Attaching to a window runs a location check, and both its
 * completion and its error call updateMap. updateMap reads the latest location from the
 * application and requests the map asynchronously, so the drawing happens in onMapReady: it clears
 * old markers, adds the MapData markers and fits the camera around them and the centre point.
 * setMapData swaps the data source and triggers the same refresh.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.ui.listeners.MapViewChangeListener;
import com.solrafen.norranex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Subscriber;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class MapView extends RelativeLayout implements OnMapReadyCallback, GoogleMapListener {

    protected static final String TAG = MapView.class.getName();

    protected NorranexFrame frame;
    protected String controlId;
    protected Location currentLoc;
    /**
     * Starts as an empty reference, so getGoogleMap never returns null itself, but get() is null
     * until onMapReady runs and callers must check it.
     */
    private WeakReference<GoogleMap> googleMap = new WeakReference<>(null);
    private MapFragment mapFragment;

    private MapData mapData;

    public MapView(Context context) {
        super(context);
        // The context is cast to Activity, so this view can only be built with an Activity
        // context; any other context throws ClassCastException here.
        Activity activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.google_maps, this, true);
        mapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_container, mapFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The Boolean result in onNext is ignored, so the map is refreshed after the check whether
        // it succeeds or fails.
        LocationProvider.getStrategy().checkLocation((RxPermissionDispatcherActivity) getContext())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        updateMap();
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateMap();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }
                });
    }

    @Override
    public WeakReference<GoogleMap> getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMapType(int mapType) {

    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        try {
            this.googleMap = new WeakReference<>(googleMap);
            // The reference is stored before this check, so a null map leaves getGoogleMap holding
            // null and only a toast is shown.
            if (googleMap == null) {
                Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"),
                        Toast.LENGTH_LONG)
                        .show();
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        GoogleMap map = getGoogleMap().get();
                        if (map != null) {
                            // A long press passes the current map type and this view to
                            // MapViewChangeListener and invokes its click handler directly.
                            new MapViewChangeListener(map.getMapType(), MapView.this).onClick(MapView.this);
                        }
                    }
                });


                // Clearing first keeps repeated updateMap calls from stacking duplicate markers
                // and blue dots.
                googleMap.clear();
                if (mapData != null) {
                    for (MarkerOptions markerOptions : mapData.getMarkerOptions()) {
                        final Marker marker = googleMap.addMarker(markerOptions);
                        builder.include(marker.getPosition());
                    }
                    googleMap.setOnInfoWindowClickListener(mapData.getOnInfoWindowClickListener(getContext()));
                }

                LatLng centralPoint;
                if (currentLoc != null) {
                    centralPoint = new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
                } else {
                    // A fixed fallback coordinate is used when the application has no location
                    // yet.
                    centralPoint = new LatLng(40.716667, -74);
                }
                // Including the centre point means the builder always holds at least one point, so
                // build() does not throw when mapData is null or has no markers.
                builder.include(centralPoint);
                googleMap.addMarker(new MarkerOptions().position(centralPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_dot)));

                // The bounds are padded by 50 pixels so markers on the edge stay visible.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));

            }
        } catch (Exception exc) {
            // Any exception while drawing is logged and swallowed, which can leave the map partly
            // drawn.
            Log.e(TAG, "Nearby loading tab error on PostExecute", exc);
        }
    }

    protected void setMapData(MapData mapData) {
        this.mapData = mapData;
        updateMap();
    }

    protected void updateMap() {
        currentLoc = NorranexApplication.getInstance().getLocation();
        // The location is read before the async request, so onMapReady draws with the location as
        // it stood when updateMap was called.
        mapFragment.getMapAsync(this);
    }


    /**
     * Supplies the markers to draw and the handler for taps on their info windows; both are
     * queried on every redraw.
     */
    public interface MapData {

        GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context);

        List<MarkerOptions> getMarkerOptions();
    }
}
