package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationCallback: receives each fix as a LocationResult.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
