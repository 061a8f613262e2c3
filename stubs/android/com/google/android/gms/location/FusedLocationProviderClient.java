package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' FusedLocationProviderClient, over the platform LocationManager:
 * high accuracy asks the GPS provider, anything else the network provider. Results come as Tasks
 * of the real play-services-tasks library.
 */
public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(int priority) {
        return priority == Priority.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /** Each fix reaches the callback on the looper; a callback registered again is replaced. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        locationManager.requestLocationUpdates(provider(request.priority),
                request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper);
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /**
     * The provider's current fix (a recent one may be reused), delivered on the main thread;
     * null when the provider gives none.
     *
     * @param cancellationToken not used: its one caller passes null
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        final TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationManagerCompat.getCurrentLocation(locationManager, provider(priority), new CancellationSignal(),
                ContextCompat.getMainExecutor(context), source::setResult);
        return source.getTask();
    }
}
