package com.solrafen.norranex.utils;

import android.location.Location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Address;

/**
 * Distances between points on the earth, in kilometers unless told otherwise.
 */
public class DistanceUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double KM_IN_MILE = 1.609344;

    private DistanceUtils() {
    }

    /**
     * Great-circle (haversine) distance.
     *
     * @return kilometers between the two points
     */
    public static double calcDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_KM * c;
    }

    /**
     * @return the distance from the current location to the address, in the distance unit of the
     * settings (kilometers or miles); 0 when the current location is not known
     */
    public static double calcDistanceFromCurrentLocation(Address address) {
        Location location = NorranexApplication.getInstance().getLocation();
        if (address == null || Utils.isLocationEmpty(location)) {
            return 0;
        }
        double km = calcDistance(location.getLatitude(), location.getLongitude(), address.getLatitude(), address.getLongitude());
        return "Kilometers".equals(NorranexApplication.getInstance().getDistanceUnits()) ? km : km2mi(km);
    }

    public static double km2mi(double km) {
        return km / KM_IN_MILE;
    }

    public static double mi2km(double miles) {
        return miles * KM_IN_MILE;
    }

    public static double km2m(double km) {
        return km * 1000;
    }
}
