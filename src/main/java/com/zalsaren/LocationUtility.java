package com.zalsaren;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

/**
 * Tells whether the system location service is turned on.
 */
public class LocationUtility {

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The compat call also covers Android versions before 9, which lack isLocationEnabled().
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
