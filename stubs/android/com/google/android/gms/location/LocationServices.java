package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services' LocationServices (the served client needs the Google Play services
 * app): hands out a FusedLocationProviderClient that works over the platform LocationManager.
 */
public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
