/*
 * Opens a maps directions URL from the device's current location to a destination read from the
 * form's data source item. The destination is either a location value, written as
 * latitude,longitude, or any other value's text with whitespace turned into "+". A toast is shown
 * instead when either end is missing.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.GetDirectionsButton;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.utils.StringUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import java.text.DecimalFormat;

public class GetDirectionsButtonListener implements Executor {

    Context context;
    GetDirectionsButton button;
    SFormValue formValue;

    public GetDirectionsButtonListener(Context context, SFormValue formValue, GetDirectionsButton button) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // Keeps at most six fraction digits, so a latitude of 12.3456789 is written with the
        // digits 12.345679.
        DecimalFormat df = StringUtils.createFormatWithDecimalSeparator("###.######");

        String saddr;
        Location userLocation = NorranexApplication.getInstance().getLocation();
        // Without a known device location the start address stays empty, which later triggers the
        // error toast.
        if (userLocation != null) {
            saddr = df.format(userLocation.getLatitude()) + "," + df.format(userLocation.getLongitude());
        } else {
            saddr = "";
        }

        // The field id on the button picks which field of the current data source item holds the
        // destination.
        SValue destination = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getLocationFieldId().getId());
        String daddr;

        if (destination instanceof SLocationValue) {
            SLocationValue coordinates = (SLocationValue) destination;
            daddr = df.format(coordinates.getLatitude()) + "," + df.format(coordinates.getLongitude());
        } else if (destination != null) {
            // Runs of whitespace become a single "+", so "10  Main St" becomes "10+Main+St" for
            // the URL query.
            daddr = destination.getTextValue().replaceAll("\\s+","+");
        } else {
            daddr = null;
        }

        // isEmpty covers both null and "", so a missing destination or an unknown device location
        // ends here.
        if (org.apache.commons.lang3.StringUtils.isEmpty(saddr) || org.apache.commons.lang3.StringUtils.isEmpty(daddr)) {
            Toast.makeText(context, Utils.getLocalString("locationCorrupted", "Location corrupted or wrong, please verify"), Toast.LENGTH_LONG).show();
        } else {
            String url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", saddr, daddr);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
    }
}
