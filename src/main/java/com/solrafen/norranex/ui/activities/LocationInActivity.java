package com.solrafen.norranex.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.listeners.MapViewChangeListener;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SLocationValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen to pick a point on a map (the location input: LocationInputClickListener; the advanced search,
 * the PDF map field and JsApi.toolsLocationDialog). A tap on the map, or an address found by the
 * geocoder, sets the point; the address field then shows the point's address. Takes the point to start
 * with ("latitude"/"longitude", from JsApi "lat"/"lng"; else, or for 0,0, the current location) and the
 * map type ("mapType"). On OK it returns RESULT_OK
 * with "latitude", "longitude", the geocoder's "address", the picture of the map in "file" (a file
 * URI) and the chosen "mapType", as SLocationInputView, PdfViewer and AdvancedSearchFragment read them.
 */
public class LocationInActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMapListener,
        GoogleMap.OnMapClickListener {

    /**
     * Tag for the log entry written when the map picture cannot be saved.
     */
    private static final String TAG = LocationInActivity.class.getSimpleName();

    private static final int MENU_MAP_TYPE = 1;
    private static final int MENU_OK = 2;
    private static final float POINT_ZOOM = 15;

    private MapView mapView;
    private EditText addressText;
    /**
     * The reference starts empty, so get() returns null until onMapReady. Every user checks for
     * null.
     */
    private WeakReference<GoogleMap> googleMap = new WeakReference<>(null);
    private Marker marker;
    private LatLng point;
    private int mapType;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true, nothing else is set up and mapView stays null, which is why the
        // lifecycle methods check it.
        if (Utils.checkConfigAndGoodbye(this)) {
            return;
        }
        setTitle(Utils.getLocalString("getLocation", "Choose location"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the saved state wins over the intent extras. Both use the keys
        // "latitude", "longitude" and "mapType".
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        point = readPoint(state);
        // the location input hands on its empty value as 0,0: no point
        if (point != null && point.latitude == 0 && point.longitude == 0) {
            point = null;
        }
        // The current location is used only on first creation. After recreation with no saved
        // point, the map stays without a point.
        if (point == null && savedInstanceState == null) {
            Location location = NorranexApplication.getInstance().getLocation();
            if (!Utils.isLocationEmpty(location)) {
                point = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
        mapType = state != null ? state.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL) : GoogleMap.MAP_TYPE_NORMAL;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout searchRow = new LinearLayout(this);
        addressText = new EditText(this);
        addressText.setHint(Utils.getLocalString("addressPlaceholder", "Address"));
        addressText.setSingleLine(true);
        addressText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    findAddress(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // Width 0 with weight 1 lets the field take the row minus the button.
        searchRow.addView(addressText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button searchButton = new Button(this);
        searchButton.setText(Utils.getLocalString("searchButton", "Search"));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAddress(addressText.getText().toString());
            }
        });
        searchRow.addView(searchButton);
        content.addView(searchRow);
        mapView = new MapView(this);
        // The map takes all height left below the search row.
        content.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);

        // MapView needs the activity lifecycle forwarded to it: here onCreate, and below onResume,
        // onPause and onDestroy.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /**
     * Own keys "latitude"/"longitude" are read first, then "lat"/"lng". Returns null when either
     * coordinate of a pair is missing, or when there are no extras.
     */
    private static LatLng readPoint(Bundle extras) {
        if (extras == null) {
            return null;
        } else if (extras.containsKey("latitude") && extras.containsKey("longitude")) {
            return new LatLng(extras.getDouble("latitude"), extras.getDouble("longitude"));
        } else if (extras.containsKey("lat") && extras.containsKey("lng")) {
            return new LatLng(extras.getDouble("lat"), extras.getDouble("lng"));
        }
        return null;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = new WeakReference<>(map);
        map.setMapType(mapType);
        map.setOnMapClickListener(this);
        // A start point read in onCreate gets its marker only here, because setPoint could not
        // draw it before the map existed.
        if (point != null) {
            setPoint(point);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, POINT_ZOOM));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        setPoint(latLng);
    }

    /**
     * The point is stored even without a map, so onSaveInstanceState and save() see it. The marker
     * is created once, then only moved.
     */
    private void setPoint(LatLng latLng) {
        point = latLng;
        GoogleMap map = googleMap.get();
        if (map == null) {
            return;
        }
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red)));
        } else {
            marker.setPosition(latLng);
        }
        showAddress(latLng);
    }

    /**
     * Puts the geocoder's address of the point into the address field.
     */
    private void showAddress(final LatLng latLng) {
        // Geocoding runs off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return LocationUtils.getAddressStringByLocation(latLng.latitude, latLng.longitude);
            }

            @Override
            protected void onPostExecute(String address) {
                // A late answer is dropped when another point was chosen since, so an older lookup
                // never overwrites the newer point's address. A blank answer leaves the field
                // unchanged.
                if (!isFinishing() && latLng.equals(point) && StringUtils.isNotBlank(address)) {
                    addressText.setText(address);
                }
            }
        }.execute();
    }

    private void findAddress(final String address) {
        // A blank search does nothing and keeps the keyboard open.
        if (StringUtils.isBlank(address)) {
            return;
        }
        Utils.hideKeyboard(this, addressText);
        new AsyncTask<Void, Void, SLocationValue>() {
            @Override
            protected SLocationValue doInBackground(Void... params) {
                return LocationUtils.parseLocation(LocationUtils.getLocationStringByAddress(address), address);
            }

            @Override
            protected void onPostExecute(SLocationValue found) {
                if (isFinishing()) {
                    return;
                }
                GoogleMap map = googleMap.get();
                // A search made before the map is ready is also reported as not found.
                if (found == null || map == null) {
                    Toast.makeText(LocationInActivity.this, Utils.getLocalString("addressNotFound", "Address not found"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    LatLng latLng = new LatLng(found.getLatitude(), found.getLongitude());
                    setPoint(latLng);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, POINT_ZOOM));
                }
            }
        }.execute();
    }

    @Override
    public WeakReference<GoogleMap> getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMapType(int mapType) {
        // Only the field is stored here. It is what onSaveInstanceState keeps and what SaveTask
        // returns as "mapType".
        this.mapType = mapType;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_MAP_TYPE, Menu.NONE, Utils.getLocalString("mapButton", "Map view"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_OK, Menu.NONE, Utils.getLocalString("okButton", "OK"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_MAP_TYPE:
                new MapViewChangeListener(mapType, this).onClick(mapView);
                return true;
            case MENU_OK:
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        GoogleMap map = googleMap.get();
        // OK before a point is chosen, or before the map is ready, returns nothing.
        if (point == null || map == null) {
            Toast.makeText(this, Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is never reset, so repeated OK taps start only one snapshot and one SaveTask.
        // The screen finishes afterwards.
        if (saving) {
            return;
        }
        saving = true;
        // The point is copied now, so taps made while the snapshot is taken do not change the
        // result.
        final LatLng picked = point;
        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                new SaveTask(picked, snapshot).execute();
            }
        });
    }

    /**
     * Finds the address of the point and keeps the picture of the map in a file, then returns them.
     */
    private class SaveTask extends AsyncTask<Void, Void, Intent> {

        private final LatLng picked;
        private final Bitmap snapshot;

        SaveTask(LatLng picked, Bitmap snapshot) {
            this.picked = picked;
            this.snapshot = snapshot;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Intent data = new Intent();
            data.putExtra("latitude", picked.latitude);
            data.putExtra("longitude", picked.longitude);
            // The address is looked up again here, independent of what the address field shows.
            data.putExtra("address", LocationUtils.getAddressStringByLocation(picked.latitude, picked.longitude));
            data.putExtra("mapType", mapType);
            // Without a snapshot the result simply has no "file".
            if (snapshot != null) {
                try {
                    File file = InternalStorageProvider.getInstance().getAppStorage().pictures()
                            .newFile(Long.toString(System.currentTimeMillis()) + ".png");
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // PNG is lossless, so the quality value 90 is ignored. The name is the
                        // current time in milliseconds.
                        snapshot.compress(Bitmap.CompressFormat.PNG, 90, out);
                    } finally {
                        out.close();
                    }
                    data.putExtra("file", Uri.fromFile(file).toString());
                } catch (IOException e) {
                    Log.e(TAG, "On save map picture", e);
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(Intent data) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no point, both keys are left out, so readPoint returns null on recreation.
        if (point != null) {
            outState.putDouble("latitude", point.latitude);
            outState.putDouble("longitude", point.longitude);
        }
        outState.putInt("mapType", mapType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mapView is null when onCreate returned early.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }
}
