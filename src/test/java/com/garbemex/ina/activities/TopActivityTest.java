/*
 * Robolectric flow tests of the top screen as the last onboarding step opens it. Opening it
 * downloads sounds, makes the notification channel and checks the server's latest app version,
 * which decides between an update dialog and the receive-area prompt. Further checks cover the
 * info badge blinking on a list-update broadcast, and the map menu item choosing the web page or
 * the saved hazard list depending on the network and a saved disaster.json. The server's reported
 * version is shared state, so each test that changes it is reset afterwards.
 */
package com.garbemex.ina.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.dialog.CustomDialogFragment;
import com.garbemex.ina.utils.FileUtils;
import com.garbemex.ina.utils.PrefUtils;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;

/** The top screen. */
public class TopActivityTest extends FlowTestBase {
    @After
    public void serverVersionFromData() {
        // Clears the version set by a test so later tests get the version from the server's data.
        server.setLatestAppVersion(null);
    }

    /** The top screen as the last onboarding step opens it. */
    private static TopActivity openTop() throws Exception {
        // The new-task and clear-task flags match how the onboarding flow starts this screen.
        return open(screen(TopActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Sounds downloaded, channel made, version current so the area prompt leads to settings; badge blinks on a new message; menu opens the list. */
    @Test
    public void topDownloadsSoundsChecksVersionAndShowsBadge() throws Exception {
        TopActivity top = openTop();
        CustomDialogFragment prompt = dialog(top, "dialog_fragment");
        // Opening the screen has already saved the chime sound to internal storage.
        assertTrue(FileUtils.exist(AppConfig.CREATE_INTERNAL_STORAGE_SOUND_FILE_PATH(app(), "chime.wav")));
        // The server's version is current, so no update dialog comes before the area prompt.
        assertNull(top.getSupportFragmentManager().findFragmentByTag("update_dialog_fragment"));
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(top.getString(R.string.notification_channel_id)));
        assertEquals(top.getString(R.string.dialog_message_setup_receive_area), prompt.message);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingActivity.class.getName(), next().getComponent().getClassName());
        // Accepting the prompt records "true" under set_receive_area.
        assertEquals("true", PrefUtils.getPrefString("set_receive_area", "", app()));

        View badge = top.findViewById(R.id.main_menu_info_badge_text);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // setPackage makes the broadcast explicit so it reaches the app's own receiver.
        app().sendBroadcast(new Intent(AppConfig.BROADCAST_INTENT_ACTION_LIST_UPDATE).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge blinks by flipping its alpha each second: after one second it is exactly 1
        // minus the first value, such as 0 becoming 1.
        float alpha = badge.getAlpha();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f - alpha, badge.getAlpha(), 0f);

        // The menu item tagged "5" opens the info list.
        top.getWindow().getDecorView().findViewWithTag("5").performClick();
        assertEquals(InfoListActivity.class.getName(), next().getComponent().getClassName());
    }

    /** Lower major with a higher patch: no update; higher major: update only; higher patch: update or later, later skips the check until the next day and goes on to the area prompt. */
    @Test
    public void versionCheckOffersUpdate() throws Exception {
        // Version 0.0.5 has a lower major than the app despite a higher patch, so only the area
        // prompt appears.
        server.setLatestAppVersion("0.0.5");
        TopActivity newer = openTop();
        dialog(newer, "dialog_fragment");
        assertNull(newer.getSupportFragmentManager().findFragmentByTag("update_dialog_fragment"));

        // A higher major gives a forced update: the dialog has no negative button, and its
        // positive button opens the store page.
        server.setLatestAppVersion("2.0.0");
        CustomDialogFragment update = dialog(openTop(), "update_dialog_fragment");
        assertNull(update.negative);
        press(update, DialogInterface.BUTTON_POSITIVE);
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppConfig.STORE_REDIRECT_URL, store.getDataString());

        // A higher patch only gives an update dialog that can be put off with a later button.
        server.setLatestAppVersion("1.0.2");
        TopActivity top = openTop();
        update = dialog(top, "update_dialog_fragment");
        assertNotNull(update.negative);
        press(update, DialogInterface.BUTTON_NEGATIVE);
        // Later stores tomorrow's date in ISO form as the day of the next version check.
        assertEquals(LocalDate.now().plusDays(1).toString(), PrefUtils.getPrefString("next_check_app_version", "", app()));
        // After later, the flow goes on to the area prompt.
        dialog(top, "dialog_fragment");

        // Reopened on the same day, the check is skipped and only the area prompt appears.
        top = openTop();
        dialog(top, "dialog_fragment");
        assertNull(top.getSupportFragmentManager().findFragmentByTag("update_dialog_fragment"));
    }

    /** Offline the area prompt comes without a check; the map opens the saved hazard list offline when disaster.json is there, else the web page. */
    @Test
    public void mapMenuOnlineAndOffline() throws Exception {
        // Passing null takes the network away; the returned info is kept to restore it later.
        NetworkInfo online = network(null);
        TopActivity top = openTop();
        // Offline the area prompt still appears, without a version check.
        assertNotNull(top.getSupportFragmentManager().findFragmentByTag("dialog_fragment"));
        View map = top.getWindow().getDecorView().findViewWithTag("1");
        map.performClick();
        // With no saved disaster.json the map item opens the web page even offline.
        assertEquals(WebBaseActivity.class.getName(), next().getComponent().getClassName());

        // A disaster.json holding just an empty data array is enough for the map item to switch to
        // the saved list.
        Files.write(new File(AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(app(), "disaster.json")).toPath(), "{\"data\":[]}".getBytes());
        map.performClick();
        Intent list = next();
        assertEquals(PdfDisasterListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("offline", false));

        // Back online, the web page opens again although disaster.json is saved.
        network(online);
        map.performClick();
        Intent web = next();
        assertEquals(WebBaseActivity.class.getName(), web.getComponent().getClassName());
        // The url keeps its %s; the web screen fills in the langid.
        assertEquals(AppConfig.PAGE_MAP + "?langid=%s", web.getStringExtra("url"));
        assertFalse(web.getBooleanExtra("offline", false));
    }
}
