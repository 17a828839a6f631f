/*
 * Converts between locations and their text forms, and chooses between location fixes. Coordinates
 * are read from "latitude,longitude" strings, turned into addresses and back through the platform
 * Geocoder, and drawn as static map image URLs sized from a control's frame in the app config.
 * Throughout, the point 0,0 stands for no location: getDefaultLocation returns it, and the
 * geocoder and map methods skip it. isBetterLocation decides whether a new fix should replace the
 * one kept.
 */
package com.solrafen.norranex.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.values.SLocationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Locations: "latitude,longitude" strings, addresses through the platform geocoder and map images.
 */
public class LocationUtils {

    private static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * The point fills both the centre and the marker, %3$d and %4$d are the width and height in
     * pixels, and the zoom is fixed.
     */
    private static final String STATIC_MAP_URL =
            "https://maps.googleapis.com/maps/api/staticmap?center=%1$s,%2$s&zoom=15&size=%3$dx%4$d&markers=%1$s,%2$s";
    private static final int MAX_MAP_SIZE = 640;
    private static final int DEFAULT_MAP_WIDTH = 320;
    private static final int DEFAULT_MAP_HEIGHT = 240;

    /**
     * In milliseconds, the unit of Location.getTime.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;
    /**
     * In meters, the unit of Location.getAccuracy.
     */
    private static final int SIGNIFICANTLY_LESS_ACCURATE = 200;

    private LocationUtils() {
    }

    /**
     * @return the location used when none is known: 0,0, which Utils.isLocationEmpty takes as "no location"
     */
    public static Location getDefaultLocation() {
        Location location = new Location("default");
        location.setLatitude(0);
        location.setLongitude(0);
        return location;
    }

    /**
     * Reads "latitude,longitude"; a value written with a decimal comma ("1,5,2,5") has four parts.
     *
     * @return the location with the given description, or null when the value is not a location
     */
    public static SLocationValue parseLocation(String value, String description) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // split drops trailing empty parts, so "1.5,2.5," still has two parts. Example: "1.5, 2.5"
        // gives 1.5 and 2.5, "1,5,2,5" is rejoined as 1.5 and 2.5, and three parts give null.
        String[] parts = value.split(",");
        SLocationValue result = null;
        try {
            if (parts.length == 2) {
                result = new SLocationValue(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), description);
            } else if (parts.length == 4) {
                result = new SLocationValue(Double.parseDouble(parts[0].trim() + "." + parts[1].trim()),
                        Double.parseDouble(parts[2].trim() + "." + parts[3].trim()), description);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a location: " + value);
        }
        if (result != null) {
            // Only a value that parsed is marked as not empty.
            result.setEmpty(false);
        }
        return result;
    }

    public static Address getAddressByLocation(Location location) {
        return location == null ? null : getAddressByLocation(location.getLatitude(), location.getLongitude());
    }

    /**
     * @return the address the geocoder gives for the point, or null when there is none
     */
    public static Address getAddressByLocation(double latitude, double longitude) {
        Address result = null;
        // 0,0 counts as no location, so the geocoder is not asked.
        if (latitude != 0 || longitude != 0) {
            try {
                Geocoder geocoder = new Geocoder(NorranexApplication.getContext(), Locale.getDefault());
                // Asks for one result. The call can block on the network.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    result = addresses.get(0);
                }
            } catch (Exception e) {
                Log.w(TAG, "Geocoder: " + e.getMessage());
            }
        }
        return result;
    }

    public static String getAddressStringByLocation(double latitude, double longitude) {
        return addressToString(getAddressByLocation(latitude, longitude));
    }

    /**
     * @return "latitude,longitude" of the first place the geocoder finds for the address, or ""
     */
    public static String getLocationStringByAddress(String address) {
        String result = "";
        if (StringUtils.isNotBlank(address)) {
            try {
                Geocoder geocoder = new Geocoder(NorranexApplication.getContext(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocationName(address, 1);
                // hasLatitude is checked because an address found by name need not carry
                // coordinates.
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).hasLatitude()) {
                    Address found = addresses.get(0);
                    // Double's text form always uses a decimal point, so parseLocation reads this
                    // string back through its two-part branch.
                    result = found.getLatitude() + "," + found.getLongitude();
                }
            } catch (Exception e) {
                Log.w(TAG, "Geocoder: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * @return the address lines joined with ", ", or "" for no address
     */
    public static String addressToString(Address address) {
        if (address == null) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        // getMaxAddressLineIndex is -1 for an address without lines, so in that case the loop does
        // not run.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (StringUtils.isNotBlank(line)) {
                lines.add(line);
            }
        }
        // Without address lines, the separate parts are joined instead: locality X and country Y
        // give "X, Y".
        if (lines.isEmpty()) {
            for (String part : new String[]{address.getThoroughfare(), address.getLocality(), address.getAdminArea(),
                    address.getPostalCode(), address.getCountryName()}) {
                if (StringUtils.isNotBlank(part)) {
                    lines.add(part);
                }
            }
        }
        return StringUtils.join(lines, ", ");
    }

    public static String getMapImageUrl(SLocationValue location) {
        // The value's control id picks the frame whose size the map takes.
        return getMapImageUrl(location.getLatitude(), location.getLongitude(), location.getControlId());
    }

    /**
     * @return a static map image of the point, sized like the control's frame (at most 640 a side),
     * or "" when the point is 0,0 (no location)
     */
    public static String getMapImageUrl(double latitude, double longitude, String controlId) {
        if (latitude == 0 && longitude == 0) {
            return "";
        }
        int width = DEFAULT_MAP_WIDTH;
        int height = DEFAULT_MAP_HEIGHT;
        Config config = NorranexApplication.getConfig();
        // With no config, no id or no matching control, the default 320 by 240 size stays.
        Control control = config != null && controlId != null ? config.getControlById(controlId) : null;
        NorranexFrame frame = control != null ? control.getFrame() : null;
        if (frame != null && frame.getWidth() > 0 && frame.getHeight() > 0) {
            // The scale never exceeds 1, so the map is never larger than its frame: a 300 by 200
            // frame gives a 300 by 200 map. Each side is also kept at least 1.
            double scale = Math.min(1, MAX_MAP_SIZE / Math.max(frame.getWidth(), frame.getHeight()));
            width = Math.max(1, (int) (frame.getWidth() * scale));
            height = Math.max(1, (int) (frame.getHeight() * scale));
        }
        // String.valueOf writes the coordinates with a decimal point regardless of locale, and
        // Locale.US governs the sizes.
        return String.format(Locale.US, STATIC_MAP_URL, String.valueOf(latitude), String.valueOf(longitude), width, height);
    }

    /**
     * Whether a new fix is better than the one kept: newer by more than two minutes, or more accurate,
     * or as accurate from the same provider (the rule of the Android location guide).
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        // A missing kept fix, or the 0,0 default, is always replaced.
        if (currentBestLocation == null || (currentBestLocation.getLatitude() == 0 && currentBestLocation.getLongitude() == 0)) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius, so a smaller value is better. The int cast drops fractions, so a
        // difference under one meter counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE;
        boolean isFromSameProvider = StringUtils.equals(location.getProvider(), currentBestLocation.getProvider());

        // Example: a fix 30 seconds newer with accuracy 50 against 20 differs by 30, so it wins
        // only from the same provider. At a difference of 250 it loses either way.
        return isMoreAccurate
                || (isNewer && !isLessAccurate)
                || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
    }
}
