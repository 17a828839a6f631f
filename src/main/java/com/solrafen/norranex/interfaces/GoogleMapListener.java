package com.solrafen.norranex.interfaces;

import com.google.android.gms.maps.GoogleMap;

import java.lang.ref.WeakReference;

/**
 * A view that holds a google map and keeps the map type the user chose.
 */
public interface GoogleMapListener {

    WeakReference<GoogleMap> getGoogleMap();

    void setGoogleMapType(int mapType);
}
