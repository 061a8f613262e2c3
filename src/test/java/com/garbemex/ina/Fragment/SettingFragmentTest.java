/*
 * Drives the settings screen under Robolectric. It opens SettingActivity with the menu entry "8"
 * intent, finds preferences by their key strings and clicks them. It then checks stored prefs, the
 * server stub's last registration, started intents and files under the external files folder.
 * Confirmation dialogs go through confirm, which presses the positive button and drains the main
 * looper so the follow-up work has run before the next assertion. The second test puts a directory
 * where the zip's disaster.json belongs, so unpacking fails.
 */
package com.garbemex.ina.Fragment;

import static com.garbemex.ina.activities.Screens.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;
import com.garbemex.ina.activities.Screens;
import com.garbemex.ina.activities.SettingActivity;
import com.garbemex.ina.database.T_DownloadFileData;
import com.garbemex.ina.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SettingFragmentTest extends AppTestBase {
    /**
     * Application context used to resolve preference key strings and as the context for PrefUtils
     * and the download records.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private SettingActivity activity;
    private SettingFragment fragment;

    /**
     * Preference keys are string resources, so the id is turned into its text before the lookup; a
     * key the fragment lacks gives null.
     */
    private Preference pref(int key) {
        return fragment.findPreference(app.getString(key));
    }

    /**
     * Must run before pref or confirm, which both read the activity and fragment fields set here;
     * setup() takes the activity through create, start and resume so the fragment is attached.
     */
    private void open() {
        activity = Robolectric.buildActivity(SettingActivity.class, Screens.fromMenu("8")).setup().get();
        fragment = (SettingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.setting_fragment);
    }

    private AlertDialog confirm() throws Exception {
        // The dialog can come after background work, so it waits until one exists and is showing
        // before pressing.
        waitUntil(() -> dialog(activity) != null && dialog(activity).isShowing());
        AlertDialog dialog = dialog(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as starting an intent or the
        // download, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Areas, links, do-not-disturb, id and version, then download and delete of the PDF data. */
    @Test
    public void settingsScreen() throws Exception {
        // Stored before open so the screen built next can read them: the id appears as the user id
        // summary and the token is sent with the registration.
        PrefUtils.setPrefString("device_token", "tokenC", app);
        PrefUtils.setPrefString("device_id", "42", app);
        open();
        assertEquals("42", pref(R.string.setting_preference_key_notification_user_id).getSummary());
        assertEquals("1.0.1.0", pref(R.string.setting_preference_key_about_version).getSummary());

        // Clicking switches area 003 off; the registration sent afterwards lists every area but 3.
        pref(R.string.setting_preference_key_receive_area_003).performClick();
        waitUntil(() -> server.lastRegistration() != null);
        assertFalse(PrefUtils.getPrefBoolean("setting_receive_area_003", true, app));
        assertEquals("1,2,4,5,6,7,8,9", server.lastRegistration().get("areas"));
        assertEquals("tokenC", server.lastRegistration().get("token"));

        pref(R.string.setting_preference_key_location).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        pref(R.string.setting_preference_key_notification).performClick();
        assertEquals(app.getPackageName(), shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        pref(R.string.setting_preference_key_notification_do_not_disturb).performClick();
        // After confirming, the policy access settings screen is started, while the switch is
        // still unchecked.
        confirm();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(((SwitchPreference) pref(R.string.setting_preference_key_notification_do_not_disturb)).isChecked());

        // Download: size dialog, zip unpacked into the language folder, update dates stored.
        File folder = new File(app.getExternalFilesDir(null), "ja");
        pref(R.string.setting_preference_key_data_start_download).performClick();
        // confirm returns the pressed dialog so its message can still be read; the size is
        // formatted here as 0.
        assertEquals(app.getString(R.string.dialog_message_start_download, 0), shadowOf(confirm()).getMessage());
        // Unpacking runs in the background; it counts as done once a PDF is there and the zip
        // itself is gone.
        waitUntil(() -> new File(folder, "kouzui_chuo.pdf").exists() && !new File(folder, "ja.zip").exists());
        assertTrue(new File(folder, "disaster.json").exists());
        // Records are looked up by file name and language, with the second argument left empty.
        assertEquals("2025-04-01 00:00:00", T_DownloadFileData.getInstance().getDownloadFileData(app, "", "disaster.json", "ja").updateDate);

        // Delete: only .json and .pdf files go, with their records.
        File other = new File(folder, "keep.txt");
        // A file that is neither .json nor .pdf, made only to show that delete leaves it.
        assertTrue(other.createNewFile());
        pref(R.string.setting_preference_key_data_delete_data).performClick();
        confirm();
        waitUntil(() -> !new File(folder, "disaster.json").exists() && !new File(folder, "kouzui_chuo.pdf").exists());
        assertTrue(other.exists());
        assertNull(T_DownloadFileData.getInstance().getDownloadFileData(app, "", "kouzui_chuo.pdf", "ja"));
    }

    /** An unzip that fails (a folder in a file's place) shows an error and stores no update dates. */
    @Test
    public void failedUnzipShowsErrorAndKeepsNoDates() throws Exception {
        open();
        // mkdirs makes disaster.json a directory, so the unpacked file of that name cannot be
        // written.
        assertTrue(new File(new File(app.getExternalFilesDir(null), "ja"), "disaster.json").mkdirs());
        pref(R.string.setting_preference_key_data_start_download).performClick();
        confirm();
        String error = app.getString(R.string.dialog_message_unable_access_external_storage);
        // String.valueOf turns the CharSequence message into a String so equals can match it, and
        // a null message into "null" instead of failing.
        waitUntil(() -> dialog(activity) != null && error.equals(String.valueOf(shadowOf(dialog(activity)).getMessage())));
        assertNull(T_DownloadFileData.getInstance().getDownloadFileData(app, "", "disaster.json", "ja"));
    }
}
