package com.zalsaren;

import android.content.Context;
import android.location.LocationManager;

/**
 * Tells whether the system location service is turned on.
 */
public class LocationUtility {

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isLocationEnabled();
    }
}
