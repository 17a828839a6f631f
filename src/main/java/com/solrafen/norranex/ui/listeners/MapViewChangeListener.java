/*
 * Shows a single-choice dialog of the three map types (standard, satellite, hybrid) and applies
 * the picked one. The current type is preselected by mapping the stored map constant to a list
 * index. On a pick, the map is fetched at that moment; the new type is set on it and reported back
 * to the listener, and the stored type is updated so the next dialog preselects it.
 */
package com.solrafen.norranex.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.norranex.interfaces.GoogleMapListener;
import com.solrafen.norranex.utils.Utils;

public class MapViewChangeListener implements View.OnClickListener {
    /**
     * Changed by each successful pick, so this instance always opens on the last type applied
     * through it.
     */
    private int mapType;
    private GoogleMapListener googleMapListener;

    public MapViewChangeListener(int mapType, GoogleMapListener googleMapListener) {
        this.mapType = mapType;
        this.googleMapListener = googleMapListener;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        String standard = Utils.getLocalString("standardType", "Standard");
		String satellite = Utils.getLocalString("satelliteType", "Satellite");
		String hybrid = Utils.getLocalString("hybridType", "Hybrid");

        final CharSequence[] itemsList = {standard, satellite, hybrid};
        // Stays -1 when mapType is none of the three constants, which leaves no item checked.
        int selectType = -1;

        // Maps the map constant to its list position, e.g. MAP_TYPE_SATELLITE gives index 1, so
        // the dialog opens with "Satellite" checked.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                selectType = 0;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                selectType = 1;
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                selectType = 2;
                break;
        }

        final Context context = view.getContext();

        builder.setSingleChoiceItems(itemsList, selectType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                GoogleMap map = googleMapListener.getGoogleMap().get();
                // With no map, only a toast is shown and the dialog stays open; mapType is left
                // unchanged.
                if (map == null) {
                    Toast.makeText(context, "map is unavailable", Toast.LENGTH_LONG).show();
                } else {
                    String inputValue = itemsList[item].toString();

                    // The choice is matched by label text, not index; the three checks are
                    // independent, so if two localized labels were equal the later one would win.
                    if (standard.equals(inputValue)) {
                        mapType = GoogleMap.MAP_TYPE_NORMAL;
                    }

                    if (satellite.equals(inputValue)) {
                        mapType = GoogleMap.MAP_TYPE_SATELLITE;
                    }

                    if (hybrid.equals(inputValue)) {
                        mapType = GoogleMap.MAP_TYPE_HYBRID;
                    }
                    map.setMapType(mapType);
                    googleMapListener.setGoogleMapType(mapType);
                    // Closes the dialog only after the map and listener are updated.
                    dialog.cancel();
                }
            }
        });
        builder.show();
    }
}
