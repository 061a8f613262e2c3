/*
 * Checks the sound receiver by sending it the same ordered broadcast a push message triggers, and
 * by recording two things through Robolectric's media player hooks: which source each player was
 * given, and what the ringer mode and ring volume were when each player was created. Every test
 * starts from vibrate mode with ring volume 2. A change the receiver makes therefore shows in the
 * recorded state, and ringer() read afterwards shows whether the change was undone. play blocks
 * until the broadcast's final receiver has run, so assertions see the finished effect of each
 * call.
 */
package com.garbemex.ina.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.garbemex.ina.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationSoundReceiverTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Both lists are written from whichever thread creates a player and read by the test thread,
     * hence the concurrent-safe list type.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    /** Ringer mode and ring volume while each sound plays. */
    private final List<String> during = new CopyOnWriteArrayList<>();

    @Before
    public void players() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each source gets a 300 ms duration and no preparation delay, so every sound is short
            // and ready at once.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        // Captures the ringer state while a sound plays, which for a critical alert falls after
        // the receiver has changed the ringer and before it puts it back.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> during.add(ringer()));
        // Vibrate with ring volume 2 is the baseline that the "vibrate/2" strings in the tests
        // compare against.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
    }

    /**
     * Gives "mode/volume"; for example, vibrate mode (constant 1) with volume 2 gives "1/2".
     */
    private String ringer() {
        return audio.getRingerMode() + "/" + audio.getStreamVolume(AudioManager.STREAM_RING);
    }

    /** Sends the ordered broadcast as FirebaseInstanceIDService does and waits until it is finished. */
    private void play(boolean canPlay, boolean critical, String sound, float volume) throws Exception {
        Intent intent = new Intent(app, NotificationSoundReceiver.class).setAction("com.garbemex.ina.PLAY_NOTIFICATION_SOUND")
                .putExtra("can_play_sound", canPlay).putExtra("critical_alert", critical)
                .putExtra("sound_name", sound).putExtra("volume", volume);
        // A one-element array lets the anonymous receiver set the flag. As the ordered broadcast's
        // result receiver, it runs only after NotificationSoundReceiver has finished.
        boolean[] finished = {false};
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = true;
            }
        }, null, 0, null, null);
        // Advances the main looper in 100 ms steps so that work the receiver posts with a delay
        // can run; the loop ends once the result receiver has fired.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return finished[0];
        });
    }

    @Test
    public void playsNamedRawSoundElseDefaultAndOnlyWhenAllowed() throws Exception {
        // "alert.mp3" differs from the raw resource only in its extension and still resolves to
        // R.raw.alert. "unknown.wav" has no raw resource and falls back to the default
        // notification sound. With sound not allowed, the third call creates no player.
        play(true, false, "alert.mp3", -1);
        play(true, false, "unknown.wav", -1);
        play(false, false, "alert.wav", -1);
        assertEquals(DataSource.toDataSource(app, android.net.Uri.parse("android.resource://com.garbemex.ina/"
                + com.garbemex.ina.R.raw.alert)), played.get(0));
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), played.get(played.size() - 1));
        // Two players for three calls confirms that the disallowed call played nothing.
        assertEquals(2, during.size());
        // not critical: ringer and volume untouched
        assertEquals(AudioManager.RINGER_MODE_VIBRATE + "/2", during.get(0));
    }

    @Test
    public void criticalAlertWithPolicyAccessSetsRingVolumeThenRestores() throws Exception {
        // A critical alert without notification policy access plays with the ringer left at
        // vibrate/2.
        play(true, true, "alert.wav", 1f);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE + "/2", during.get(0));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // With access granted and volume 0.5, the ring volume becomes round(0.5 × max); a maximum
        // of 7, for instance, would give round(3.5) = 4, in normal mode.
        play(true, true, "alert.wav", 0.5f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals(AudioManager.RINGER_MODE_NORMAL + "/" + Math.round(0.5f * max), during.get(1));
        // Once playback is over, the original mode and volume are back.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE + "/2", ringer());
        // A maximum above 2 keeps the full-volume check from passing merely because the volume was
        // left at its starting value.
        assertTrue(max > 2);
        // no volume in the payload (-1): the maximum
        play(true, true, "alert.wav", -1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL + "/" + max, during.get(2));
    }
}
