/*
 * Checks the location input's round trip through the map screen under Robolectric, with the
 * platform geocoder replaced by StreetGeocoder. The test grants the location permissions, starts
 * the app on a one-input config and sets the device location. It opens the map from the input,
 * waits for the address to appear, confirms with a menu item and feeds the map's result back. The
 * input's value must then carry the device's coordinates, the geocoded address and a file path for
 * the map image; tearDown stops the app after the test.
 */
package com.solrafen.norranex.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.values.SLocationValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.solrafen.norranex.FormTestSupport.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location input of a form: it opens the map at the device's location, which shows the
 * address of the point, and OK puts the point and its address into the input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationInActivityTest.StreetGeocoder.class)
public class LocationInActivityTest {

    /**
     * Every geocoded point gets this text as its first address line, so the map field and the
     * stored description must both equal it.
     */
    private static final String ADDRESS = "Unter den Linden 1, Berlin";

    /** The geocoder of the device: one address for every point. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Ignores maxResults and returns one address whose coordinates echo the queried point, so
         * an address is found wherever the map is centred.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, ADDRESS);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    @After
    public void tearDown() {
        // Stops what AppStarter.start set up, so a later test does not begin with it still
        // running.
        AppStarter.stop();
    }

    @Test
    public void theInputPicksTheLocationAndShowsItsAddress() {
        // Both location permissions are granted before the app starts, so the input and the map
        // can read the device location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        TabBottomAppActivity activity = AppStarter.start(FormTestSupport.config("",
                "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"visit\", \"tabName\": \"Visit\", \"title\": \"Visit\","
                + " \"actions\": [{\"actionType\": \"email\"}], \"controls\": ["
                + " {\"controlType\": \"LocationInput\", \"controlId\": \"place\", " + frame(10, 120) + ", \"name\": \"place\","
                + "  \"parameterName\": \"place\", \"addressParameterName\": \"address\", \"includeMapImage\": \"1\","
                + "  \"latitudeParameterName\": \"lat\", \"longitudeParameterName\": \"lng\"}]}"));
        // Set after the app starts and before the input is clicked; the map opens at this point,
        // and the value's coordinates must come back equal to it within 1e-9.
        AppStarter.setLocation(52.5163, 13.3777);

        SLocationInputView input = AppStarter.findVisible(AppStarter.currentFormView(activity), SLocationInputView.class);
        input.performClick();
        AppStarter.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the input opens the map", started);

        LocationInActivity picker = Robolectric.buildActivity(LocationInActivity.class, started.intent).setup().get();
        final EditText addressField = AppStarter.findVisible(picker.getWindow().getDecorView(), EditText.class);
        // The address field is filled after the map opens, not at once, so the test idles until it
        // has text before comparing.
        AppStarter.idleUntil("the address shows", () -> addressField.getText().length() > 0);
        assertEquals("the map shows the address of the device's location", ADDRESS, addressField.getText().toString());

        // Menu item 2 confirms the point; the map then finishes with RESULT_OK, and idleUntil
        // waits for that.
        shadowOf(picker).clickMenuItem(2);
        AppStarter.idleUntil("the map closes", picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        activity.forceSendActivityResults();
        AppStarter.idle();

        SLocationValue value = input.getValue();
        assertFalse(value.isEmpty());
        assertEquals(52.5163, value.getLatitude(), 1e-9);
        assertEquals(13.3777, value.getLongitude(), 1e-9);
        assertEquals(ADDRESS, value.getDescription());
        // The config sets includeMapImage to 1, and the value's path must then be a file: URI.
        assertTrue("the input shows the map of the point", value.getPath().startsWith("file:"));
    }
}
