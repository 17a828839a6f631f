/*
 * Supplies map markers for a list of locations and handles taps on a marker's info window.
 * getMarkerOptions turns each stored SLocationValue into a red-pin marker, and the click listener
 * opens a directions view from the device's last known location to the tapped marker. Clones share
 * the same list object as the original, so changes to the list through one show in the other.
 */
package com.solrafen.norranex.values;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

public class SLocationListValue extends SValue implements MapView.MapData {

    private List<SLocationValue> data;

    protected final void copyTo(SLocationListValue target) {
        super.copyTo(target);
        target.data = data;
    }

    public SLocationListValue(String controlId) {
        super(controlId);
    }

    public SLocationListValue() {
    }

    public List<SLocationValue> getData() {
        return data;
    }

    public void setData(List<SLocationValue> data) {
        this.data = data;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SLocationListValue clone(String controlId) {
        SLocationListValue clone = new SLocationListValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        // A null list yields an empty marker list rather than null.
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        if (data != null) {
            for (SLocationValue location : data) {
                // Position comes from toLatLng and the info-window title from the location's
                // description.
                MarkerOptions options = new MarkerOptions().position(location.toLatLng()).title(location.getDescription()).icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                markerOptions.add(options);
            }
        }
        return markerOptions;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Location location = NorranexApplication.getInstance().getLocation();
                // Nothing happens when no device location is known, or when either coordinate of
                // that location equals the marker's.
                if (location == null || location.getLatitude() == marker.getPosition().latitude || location.getLongitude() == marker.getPosition().longitude) {
                    return;
                }
                String saddr = location.getLatitude() + "," + location.getLongitude();
                String daddr = marker.getPosition().latitude + "," + marker.getPosition().longitude;
                // Builds a maps URL with start and destination as "lat,lng" pairs, e.g.
                // saddr=52.5,13.4&daddr=48.1,11.6, and hands it to whatever activity handles
                // ACTION_VIEW.
                String uri = "http://maps.google.com/maps?saddr=" + saddr + "&daddr=" + daddr;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(intent);
            }
        };
    }
}
