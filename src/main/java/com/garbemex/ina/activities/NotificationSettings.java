package com.garbemex.ina.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.utils.PrefUtils;

/**
 * Onboarding step for the notification permission (API 33+). Whether the permission is granted,
 * refused or skipped, the step is marked done and the flow moves on to CriticalNotificationSettings.
 */
public class NotificationSettings extends AppBaseActivity {
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            // The answer is not checked: the step is done either way.
            result -> completedNotificationSettings());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        setNavigationTitle(getString(R.string.nav_title_ns));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.ABOUT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does nothing on this step, as on CriticalNotificationSettings.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty so the system back action never finishes this step; onKeyDown covers the key
     * event.
     */
    @Override
    public void onBackPressed() {
    }

    public void onClickSetting(View view) {
        // With the permission already granted, no dialog is shown and the step completes at once.
        if (canReceiveNotification()) {
            completedNotificationSettings();
        } else {
            // The system dialog answers through notificationPermissionLauncher, whose callback
            // completes the step.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public void onClickSkip(View view) {
        completedNotificationSettings();
    }

    private void completedNotificationSettings() {
        // Stored as the string "true", which AppMainActivity reads with parseBoolean.
        PrefUtils.setPrefString("notification_access", Boolean.TRUE.toString(), getApplication());
        Intent intent = new Intent(this, CriticalNotificationSettings.class);
        // Clearing the task removes this step from the back stack, so no later screen can return
        // to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
