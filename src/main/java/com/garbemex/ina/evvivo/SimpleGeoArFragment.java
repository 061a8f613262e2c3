package com.garbemex.ina.evvivo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;

import location.LocationService;

/**
 * SimpleArFragment that also gives the ArchitectView the device's location while it is resumed.
 * The location comes from the bound LocationService; its updates are requested in onResume (or
 * when the service connects while resumed) and removed in onPause.
 */
public class SimpleGeoArFragment extends SimpleArFragment implements LocationListener {
    /** 位置情報の更新間隔 [msec] と最小移動距離 [m] */
    private static final long LOCATION_MIN_TIME = 1000;
    private static final float LOCATION_MIN_DISTANCE = 1;

    /**
     * Null until the service connects and again after it disconnects; every use checks it or runs
     * only once it is set.
     */
    private LocationService mLocationService = null;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mLocationService = ((LocationService.LocationBinder) service).getService();
            // Binding is asynchronous, so the connection can arrive after onResume; updates then
            // start here instead.
            if (isResumed()) {
                startLocationUpdates();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLocationService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound in onCreate and unbound in onDestroy, so the binding spans the whole life of the
        // fragment.
        requireContext().bindService(new Intent(requireContext(), LocationService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mLocationService != null) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause() {
        // Stops calls into architectView while the fragment is paused; onResume requests updates
        // again.
        if (mLocationService != null) {
            mLocationService.removeUpdates(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        requireContext().unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void startLocationUpdates() {
        // The last known fix is given at once so the AR view need not wait for the first update.
        Location lastLocation = mLocationService.getLastKnownLocation();
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
        mLocationService.requestUpdates(LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix without altitude uses the overload without it, rather than passing 0 m.
        if (location.hasAltitude()) {
            architectView.setLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy());
        } else {
            architectView.setLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }
}
