/*
 * Tracks whether any activity of the app is visible by counting activity starts against stops in a
 * lifecycle callback registered in onCreate, and exposes the result as a three-state status. A
 * device token is requested once at creation. Each time the count rises from zero, the token is
 * fetched again and passed to DeviceTokenUtils, but only if the stored "tos_pp" preference parses
 * as true. A weak reference to the most recently started activity is kept and is cleared when the
 * count returns to zero.
 */
package com.garbemex.ina;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.garbemex.ina.services.FirebaseInstanceIDService;
import com.garbemex.ina.utils.DeviceTokenUtils;
import com.garbemex.ina.utils.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

public class AppApplication extends Application {

    /**
     * Starts as FOREGROUND before any activity has started, and only the lifecycle callbacks
     * change it afterwards.
     */
    private AppStatus mAppStatus = AppStatus.FOREGROUND;
    private boolean mIsDownloadSoundFiles = false;

    private WeakReference<Context> weakContext;
    private WeakReference<AppCompatActivity> weakActivity = null;
    private Handler mHandler;

    public enum AppStatus {
        BACKGROUND,             // app is background
        RETURNED_TO_FOREGROUND, // app returned to foreground
        FOREGROUND              // app still foreground
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    public boolean isForeground() {
        // Depends on the enum order: RETURNED_TO_FOREGROUND and FOREGROUND both have a larger
        // ordinal than BACKGROUND, so reordering the constants changes this result.
        return mAppStatus.ordinal() > AppStatus.BACKGROUND.ordinal();
    }

    private MyActivityLifecycleCallbacks myActivityLifecycleCallbacks = null;

    public AppApplication() {
        weakContext = new WeakReference<Context>(this);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        myActivityLifecycleCallbacks = new MyActivityLifecycleCallbacks();
        // Registered before any activity starts, so the counter sees every start and stop.
        registerActivityLifecycleCallbacks(myActivityLifecycleCallbacks);

        FirebaseInstanceIDService.getDeviceToken(this);
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(myActivityLifecycleCallbacks);
        super.onTerminate();
    }

    public class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        /**
         * Activities started but not yet stopped; zero means none is visible.
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The cast requires every started activity to be an AppCompatActivity, otherwise a
            // ClassCastException is thrown.
            weakActivity = new WeakReference<>((AppCompatActivity) activity);
            running++;
            // Example: launching from the background moves the count from 0 to 1 and gives
            // RETURNED_TO_FOREGROUND; starting a second activity before the first stops gives 2
            // and FOREGROUND.
            if (running == 1) {
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
                AppApplication app = AppApplication.this;
                String tosPpValue = PrefUtils.getPrefString("tos_pp", "FALSE", app);
                // parseBoolean accepts only "true" in any letter case, so the "FALSE" default or
                // any other value skips the token update.
                boolean tosPpAgreed = Boolean.parseBoolean(tosPpValue);
                if (tosPpAgreed) {
                    String token = FirebaseInstanceIDService.getDeviceToken(app);
                    // A null or empty token is not sent.
                    if (token != null && !token.isEmpty()) {
                        try {
                            DeviceTokenUtils.sendUpdateDeviceToken(app, token);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (running > 1) {
                mAppStatus = AppStatus.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            running--;
            // Clearing the status here makes the next start count as a return to the foreground.
            if (running == 0) {
                mAppStatus = AppStatus.BACKGROUND;
                weakActivity = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
