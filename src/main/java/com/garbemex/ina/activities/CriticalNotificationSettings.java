/*
 * Asks the user to grant Do Not Disturb policy access, then records this step as done and moves on
 * through openTop(true). The step is completed in three ways: tapping the setting button when
 * access is already granted, coming back from the system settings screen whatever was chosen
 * there, or tapping skip. All three write the "critical_notification_access" flag that
 * AppMainActivity reads.
 */
package com.garbemex.ina.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.utils.PrefUtils;

public class CriticalNotificationSettings extends AppBaseActivity {
    /**
     * Registered as a field initializer so it exists before the activity starts, which the result
     * API requires. The callback ignores the result, so returning from the system screen always
     * completes the step.
     */
    ActivityResultLauncher<Intent> doNotDisturbLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    completedNotificationSettings();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_critical_notification_settings);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is reported as not handled and skips the superclass; onBackPressed below is also
        // empty.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
    }

    public void onClickSetting(View view) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // If access is already granted, the system settings screen is skipped. If the
            // NotificationManager is null, the tap does nothing.
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                completedNotificationSettings();
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                doNotDisturbLauncher.launch(intent);
            }
        }
    }

    public void onClickSkip(View view) {
        completedNotificationSettings();
    }

    private void completedNotificationSettings() {
        // Stores "true", which AppMainActivity parses as done, so the router skips this screen
        // afterwards.
        PrefUtils.setPrefString("critical_notification_access", Boolean.TRUE.toString(), getApplication());
        openTop(true);
    }

    private void initView() {
        setNavigationTitle(getString(R.string.nav_title_ns));
        setNavigationIcon(AppConfig.eSHOW_SCREEN_TYPE.ABOUT);
    }
}
