/*
 * Checks how a device token reaches the registration server. A new token from FCM is stored and
 * sent together with the enabled areas. A token saved before the terms were agreed is sent only
 * when the app later returns to the foreground after agreement. Registration finishes in the
 * background, so each test waits for the stored device_id to change before reading the form fields
 * the test server last received.
 */
package com.garbemex.ina.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garbemex.ina.AppApplication;
import com.garbemex.ina.AppApplication.AppStatus;
import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.activities.AppMainActivity;
import com.garbemex.ina.utils.DeviceTokenUtils;
import com.garbemex.ina.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class DeviceTokenTest extends AppTestBase {
    private final AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();

    /**
     * The server's answer is stored under device_id; the default of "" means no registration has
     * finished yet.
     */
    private String deviceId() {
        return PrefUtils.getPrefString("device_id", "", app);
    }

    @Test
    public void newTokenIsSavedAndRegisteredWithAreas() throws Exception {
        // Unset area flags count as enabled. With areas 2 and 9 turned off, the list sent is the
        // other seven of 1 to 9, comma-joined in order. Home area 2 is still sent as its area
        // name, even though its own flag is off.
        PrefUtils.setPrefBoolean("setting_receive_area_002", false, app);
        PrefUtils.setPrefBoolean("setting_receive_area_009", false, app);
        PrefUtils.setPrefInt("setting_your_area", 2, app);
        Robolectric.setupService(FirebaseInstanceIDService.class).onNewToken("token-new");

        // The token is saved before the call returns, while the registration it starts completes
        // later.
        assertEquals("token-new", FirebaseInstanceIDService.getDeviceToken(app));
        waitUntil(() -> !deviceId().isEmpty());
        Map<String, String> sent = server.lastRegistration();
        assertEquals("token-new", sent.get("token"));
        assertEquals("1,3,4,5,6,7,8", sent.get("areas"));
        assertEquals("南地区", sent.get("address_area_name"));
        assertEquals("Android", sent.get("device_type"));
        assertEquals("ja", sent.get("langid"));
    }

    @Test
    public void appSendsTokenAgainOnReturnToForegroundOnceTermsAgreed() throws Exception {
        // the server numbers each new token in turn: a probe gives the current number
        DeviceTokenUtils.sendUpdateDeviceToken(app, "token-probe");
        waitUntil(() -> !deviceId().isEmpty());
        // This number is the baseline: a later registration must receive a higher one.
        int probe = Integer.parseInt(deviceId());

        // Saved before tos_pp is set, so starting the first activity must not send it.
        PrefUtils.setPrefString("device_token", "token-before-terms", app);
        // Starting the first activity counts as a return to the foreground. A second activity
        // started while the first is visible leaves the status at FOREGROUND.
        ActivityController<AppMainActivity> first = Robolectric.buildActivity(AppMainActivity.class).setup();
        assertEquals(AppStatus.RETURNED_TO_FOREGROUND, app.getAppStatus());
        ActivityController<AppMainActivity> second = Robolectric.buildActivity(AppMainActivity.class).setup();
        assertEquals(AppStatus.FOREGROUND, app.getAppStatus());
        // The status turns to BACKGROUND only after both activities have stopped.
        second.pause().stop();
        first.pause().stop();
        assertEquals(AppStatus.BACKGROUND, app.getAppStatus());
        assertFalse(app.isForeground());

        // Agreeing to the terms, turning all nine areas off and saving a new token set up the send
        // that follows on return.
        PrefUtils.setPrefString("tos_pp", "true", app);
        for (int i = 1; i <= 9; i++) PrefUtils.setPrefBoolean("setting_receive_area_00" + i, false, app);
        PrefUtils.setPrefString("device_token", "token-after-terms", app);
        // Restarting the first activity brings the app back to the foreground, and that return
        // sends the saved token.
        first.restart();
        assertEquals(AppStatus.RETURNED_TO_FOREGROUND, app.getAppStatus());
        // Waits for the registration answer that replaces the probe's number.
        waitUntil(() -> !deviceId().equals(String.valueOf(probe)));
        Map<String, String> sent = server.lastRegistration();
        assertEquals("token-after-terms", sent.get("token"));
        // no area enabled and none chosen
        assertEquals("", sent.get("areas"));
        assertEquals("", sent.get("address_area_name"));
        // the next number: the token before the terms was never sent
        assertEquals(String.valueOf(probe + 1), deviceId());
    }
}
