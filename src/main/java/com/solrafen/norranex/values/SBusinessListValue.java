/*
 * Holds a search query, kept as the text value, and the list of businesses found for it, and
 * serves them to a map view. Each business becomes a red marker at its first address. Tapping a
 * marker's info window looks the business up by name. It then pushes a one-control form showing
 * that business.
 */
package com.solrafen.norranex.values;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.MapView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SBusinessListValue extends SValue implements MapView.MapData {
    private List<Business> data;

    protected final void copyTo(SBusinessListValue other) {
        super.copyTo(other);
        // The clone refers to the same list object, so changes to the list show in both values.
        other.data = data;
    }

    public String getQuery() {
        return getTextValue();
    }

    public void setQuery(String query) {
        setTextValue(query);
    }

    public List<Business> getData() {
        return data;
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> aoMarkers = new ArrayList<>();
        if (data != null) {
            for (Business business : data) {
                // Only the first entry of each business's address list is placed on the map.
                LatLng businessPoint = new LatLng(
                    ((Address) business.getAddresses().get(0)).getLatitude(),
                    ((Address) business.getAddresses().get(0)).getLongitude()
                );
                MarkerOptions options = new MarkerOptions()
                    .position(businessPoint)
                    .title(business.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
                // A blank description leaves the marker without a snippet line.
                if (StringUtils.isNotBlank(business.getDescription())) {
                    options.snippet(business.getDescription());
                }
                aoMarkers.add(options);
            }
        }
        return aoMarkers;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(final Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Business business = null;
                if (data != null) {
                    // The scan does not stop at a match, so with duplicate names the last business
                    // in the list wins. A title matching none leaves business null, and nothing
                    // happens.
                    for (Business candidate : SBusinessListValue.this.data) {
                        if (candidate.getName().equals(marker.getTitle())) {
                            business = candidate;
                        }
                    }
                    if (business != null) {
                        final SBusinessValue businessValue = new SBusinessValue();
                        // The fixed ids "nearby-item" and "nearby-item-wrapper" name the business
                        // control and the form that wraps it on the pushed screen.
                        businessValue.setControlId("nearby-item");
                        businessValue.setBusiness(business);

                        SFormValue formValue = new SFormValue("nearby-item-wrapper");
                        formValue.addControlValue(businessValue);

                        // Hands the wrapper form to the shared form manager with the near-by-item
                        // navigation action.
                        NorranexApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
                    }
                }
            }
        };
    }

    @Override
    public SBusinessListValue clone(String newControlId) {
        SBusinessListValue cloned = new SBusinessListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

}
