package com.evvivo.architect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the AR engine's view (the engine itself is not rebuilt): a plain View that layouts
 * can hold, keeping what its callers hand it. Its licence check stays in force and accepts no key,
 * so every load() ends in worldLoadFailed, reported on the main thread.
 */
public class ArchitectView extends View {

    /** Told whether an AR experience loaded. */
    public interface ArchitectWorldLoadedListener {
        void worldWasLoaded(String url);
        void worldLoadFailed(int errorCode, String description, String failingUrl);
    }

    /** Told when the compass accuracy changes. */
    public interface SensorAccuracyChangeListener {
        void onCompassAccuracyChanged(int accuracy);
    }

    /** Error code of a load stopped by the licence check. */
    public static final int ERROR_LICENSE_KEY_NOT_ACCEPTED = 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<ArchitectWorldLoadedListener> worldLoadedListeners = new LinkedHashSet<>();
    private ArchitectStartupConfiguration configuration;
    private float cullingDistance;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;

    public ArchitectView(Context context) {
        super(context);
    }

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(ArchitectStartupConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Nothing is left to set up after onCreate: there is no camera or renderer here. */
    public void onPostCreate() {
    }

    public void registerWorldLoadedListener(ArchitectWorldLoadedListener listener) {
        worldLoadedListeners.add(listener);
    }

    /**
     * Checks the licence before anything else. No key is accepted, so each registered listener
     * gets worldLoadFailed on the main thread and nothing is loaded.
     */
    public void load(final String url) throws IOException {
        String key = configuration == null ? null : configuration.getLicenseKey();
        final String description = (key == null || key.isEmpty())
                ? "No license key set." : "The license key is not valid.";
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ArchitectWorldLoadedListener listener : new ArrayList<>(worldLoadedListeners)) {
                    listener.worldLoadFailed(ERROR_LICENSE_KEY_NOT_ACCEPTED, description, url);
                }
            }
        });
    }

    public float getCullingDistance() {
        return cullingDistance;
    }

    public void setCullingDistance(float cullingDistance) {
        this.cullingDistance = cullingDistance;
    }

    public void setLocation(double latitude, double longitude, double altitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    /** A fix without altitude: the altitude becomes NaN. */
    public void setLocation(double latitude, double longitude, float accuracy) {
        setLocation(latitude, longitude, Double.NaN, accuracy);
    }

    /** No camera or renderer runs here, so resuming and pausing have nothing to start or stop. */
    public void onResume() {
    }

    public void onPause() {
    }

    /** Nothing is ever loaded, so there is no cache to clear. */
    public void clearCache() {
    }

    /** Drops the listeners and any report not yet delivered. */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        worldLoadedListeners.clear();
    }
}
