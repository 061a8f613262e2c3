/*
 * Walks the first-launch flow with FlowTestBase's helpers. Each step screen is opened from an
 * intent and driven by tapping visible texts or views. The test then waits for the next intent
 * started. Progress lives in string prefs set to "true" (tos_pp, your_area_access,
 * notification_access, critical_notification_access). The first test shows that these prefs decide
 * where the launcher goes. Each hand-off to the next step is checked to start a new, cleared task.
 */
package com.garbemex.ina.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garbemex.ina.R;
import com.garbemex.ina.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Launch routing, terms, your area, the notification steps. */
public class OnboardingTest extends FlowTestBase {
    /**
     * assertEquals on getFlags compares all flags, so a step intent must carry exactly these two.
     */
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /** The launcher opens the first unfinished step, in the order terms, area, notifications, critical, top. */
    @Test
    public void launcherOpensFirstUnfinishedStep() throws Exception {
        // Each row is the pref that marks a step done and the screen expected while it is not; the
        // last row, with no pref, is where the flow ends.
        String[][] steps = {{"tos_pp", "TosActivity"}, {"your_area_access", "YourAreaSettings"},
                {"notification_access", "NotificationSettings"}, {"critical_notification_access", "CriticalNotificationSettings"},
                {null, "TopActivity"}};
        for (String[] step : steps) {
            // A fresh launcher start each round; the prefs set in earlier rounds make it skip
            // those steps.
            open(screen(AppMainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            Intent next = next();
            // Expected name built from AppMainActivity's package plus the step's class name.
            assertEquals(AppMainActivity.class.getPackage().getName() + "." + step[1], next.getComponent().getClassName());
            assertEquals(NEW_TASK, next.getFlags());
            // Marking this step makes the next round go on to the following one.
            if (step[0] != null) PrefUtils.setPrefString(step[0], "true", app());
        }
    }

    /** Back before agreeing moves the task back; agreeing saves tos_pp and opens the area step; then the page has back and no footer. */
    @Test
    public void termsAgreeOpensAreaStep() throws Exception {
        TosActivity tos = open(screen(TosActivity.class));
        assertEquals("file:///android_asset/html/ja/terms_of_service_privacy_policy.html",
                shadowOf((WebView) tos.findViewById(R.id.tos_pp_webview)).getLastLoadedUrl());
        // Back before agreeing sends the task to the back and leaves the screen open.
        tos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(tos).isTaskMovedToBack());
        assertFalse(tos.isFinishing());

        // tap clicks the first view showing this text and then drains the main looper.
        tap(tos, "同意する");
        assertEquals("true", PrefUtils.getPrefString("tos_pp", "", app()));
        Intent next = next();
        assertEquals(YourAreaSettings.class.getName(), next.getComponent().getClassName());
        assertEquals(NEW_TASK, next.getFlags());

        // Opened again after agreeing; the back button now finishes the screen.
        TosActivity again = open(screen(TosActivity.class));
        assertEquals(View.VISIBLE, again.findViewById(R.id.navigation_back).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tos_footer_menu).getVisibility());
        again.findViewById(R.id.navigation_back).performClick();
        assertTrue(again.isFinishing());
    }

    /** Choosing an area saves it and sends the token with it; decide marks the step and opens the notification step. */
    @Test
    public void areaChoiceIsSavedAndSent() throws Exception {
        PrefUtils.setPrefString("device_token", "token-area", app());
        YourAreaSettings area = open(screen(YourAreaSettings.class));
        View decide = area.findViewById(R.id.ya_decide_button);
        // Decide stays hidden until an area has been chosen.
        assertEquals(View.INVISIBLE, decide.getVisibility());

        area.findViewById(R.id.ya_set_area_button).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing list position 2 stores area 2 and puts its name on the area button.
        list.performItemClick(null, 2, 2);
        assertEquals(2, PrefUtils.getPrefInt("setting_your_area", -1, app()));
        assertEquals("南地区", ((Button) area.findViewById(R.id.ya_set_area_button)).getText().toString());
        // Waiting for a device_id to be stored lets the registration finish before its fields are
        // read.
        waitUntil(() -> !PrefUtils.getPrefString("device_id", "", app()).isEmpty());
        Map<String, String> sent = server.lastRegistration();
        assertEquals("token-area", sent.get("token"));
        assertEquals("南地区", sent.get("address_area_name"));

        assertEquals(View.VISIBLE, decide.getVisibility());
        decide.performClick();
        assertEquals("true", PrefUtils.getPrefString("your_area_access", "", app()));
        Intent next = next();
        assertEquals(NotificationSettings.class.getName(), next.getComponent().getClassName());
        assertEquals(NEW_TASK, next.getFlags());
    }

    /** Notification permission answered (even refused) and critical notifications skipped or granted: each marks its step and moves on. */
    @Test
    public void notificationStepsMoveOn() throws Exception {
        NotificationSettings notification = open(screen(NotificationSettings.class));
        tap(notification, "通知を許可する");
        ShadowActivity.PermissionsRequest request = shadowOf(notification).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The permission result is delivered by hand as refused, and the step is still marked
        // done.
        notification.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("true", PrefUtils.getPrefString("notification_access", "", app()));
        Intent next = next();
        assertEquals(CriticalNotificationSettings.class.getName(), next.getComponent().getClassName());

        CriticalNotificationSettings critical = open(next);
        // Opening settings starts the policy access screen but does not end the step; skipping
        // does.
        tap(critical, "設定を開く");
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, next().getAction());
        tap(critical, "スキップ");
        assertEquals("true", PrefUtils.getPrefString("critical_notification_access", "", app()));
        next = next();
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NEW_TASK, next.getFlags());

        // With policy access already granted, the same tap goes on to the top screen.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        tap(open(screen(CriticalNotificationSettings.class)), "設定を開く");
        assertEquals(TopActivity.class.getName(), next().getComponent().getClassName());
    }
}
