/*
 * Shows a start screen, waits half a second on a single background thread, then picks the first
 * setup step the user has not finished and opens it. The choice reads flags from PrefUtils: the
 * terms consent first, then the area setting, then notification access, then critical-notification
 * access, and TopActivity once all four are set. The delayed work is posted back through mHandler,
 * and each target starts as the root of a new task. onDestroy interrupts the waiting thread, so
 * leaving the screen within the delay cancels the routing.
 */
package com.garbemex.ina.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garbemex.ina.R;
import com.garbemex.ina.utils.PrefUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppMainActivity extends AppBaseActivity {
    private ExecutorService mExecutorService;
    /**
     * Names each place the router can send the user. The routing below compares these constants
     * directly, so the ids are not used to choose a screen.
     */
    private enum eSTART_ACTIVITY {
        START_ACTIVITY_TOS(0),
        START_ACTIVITY_NOTIFICATION_SETTINGS(1),
        START_ACTIVITY_CRITICAL_NOTIFICATION_SETTINGS(2),
        START_ACTIVITY_TOP(3),
        START_ACTIVITY_YOUR_AREA_SETTINGS(4),

        RECEIVE_AREA_MAX(999);

        private final int id;
        eSTART_ACTIVITY(final int newId) {
            this.id = newId;
        }
        public int getId() {
            return this.id;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        // The executor holds only the 500 ms wait. The activity start itself is handed to mHandler
        // after the wait ends.
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the wait is interrupted, for example by shutdownNow in onDestroy, the
                    // routing is not posted.
                    Thread.sleep(500);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                    return;
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // TOP is the default and is kept only when every check below passes.
                        eSTART_ACTIVITY startType = eSTART_ACTIVITY.START_ACTIVITY_TOP;

                        // Each flag is stored as a string. parseBoolean accepts "true" in any
                        // case, so a missing key, which yields "FALSE", or any other text counts
                        // as not done.
                        Boolean tosService      = Boolean.parseBoolean(PrefUtils.getPrefString("tos_pp", "FALSE", getApplication()));
                        // Notification access counts as granted if canReceiveNotification()
                        // reports true, even when the stored flag was never set.
                        Boolean notificationAccess = canReceiveNotification() || Boolean.parseBoolean(PrefUtils.getPrefString("notification_access", "FALSE", getApplication()));
                        Boolean criticalNotification = Boolean.parseBoolean(PrefUtils.getPrefString("critical_notification_access", "FALSE", getApplication()));
                        Boolean hazardArea = Boolean.parseBoolean(PrefUtils.getPrefString("your_area_access", "FALSE", getApplication()));
                        // The first missing step wins. For example, tos_pp "true" with
                        // your_area_access missing routes to YourAreaSettings, even if both
                        // notification flags are also unset.
                        if (!tosService) {
                            startType = eSTART_ACTIVITY.START_ACTIVITY_TOS;
                        } else if (!hazardArea) {
                            startType = eSTART_ACTIVITY.START_ACTIVITY_YOUR_AREA_SETTINGS;
                        } else if (!notificationAccess) {
                            startType = eSTART_ACTIVITY.START_ACTIVITY_NOTIFICATION_SETTINGS;
                        } else if (!criticalNotification) {
                            startType = eSTART_ACTIVITY.START_ACTIVITY_CRITICAL_NOTIFICATION_SETTINGS;
                        }

                        if (startType == eSTART_ACTIVITY.START_ACTIVITY_TOS) {
                            Intent intent = new Intent(getApplication(), TosActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes the existing task, so the
                            // chosen screen becomes its root and back cannot return to this start
                            // screen.
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else
                        if (startType == eSTART_ACTIVITY.START_ACTIVITY_YOUR_AREA_SETTINGS) {
                            Intent intent = new Intent(getApplication(), YourAreaSettings.class);
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else
                        if (startType == eSTART_ACTIVITY.START_ACTIVITY_NOTIFICATION_SETTINGS) {
                            Intent intent = new Intent(getApplication(), NotificationSettings.class);
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else
                        if (startType == eSTART_ACTIVITY.START_ACTIVITY_CRITICAL_NOTIFICATION_SETTINGS) {
                            Intent intent = new Intent(getApplication(), CriticalNotificationSettings.class);
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplication(), TopActivity.class);
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a worker that is still sleeping. A routing runnable that has
        // already been posted to mHandler is not removed here.
        if (mExecutorService != null && (!mExecutorService.isTerminated())) {
            mExecutorService.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as handled, so it skips the superclass handling while
        // the router is pending.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
