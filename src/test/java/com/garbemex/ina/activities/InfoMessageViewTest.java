/*
 * Exercises the message detail screen against messages that the list screen first fetches and
 * stores. The detail is opened from the list's started intent or from an intent built like the
 * list's or a notification's. Tests check the title, the read flag and the open reports counted by
 * the server stub, then prev/next within a category, the invisible and offline cases, and sound
 * playback through Robolectric's media player shadow. Several tests change a stored message first,
 * so the shown title tells whether the stored copy or a fresh fetch was used.
 */
package com.garbemex.ina.activities;

import static com.garbemex.ina.activities.InfoPdfTestSupport.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.database.MessageData;
import com.garbemex.ina.database.T_Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

public class InfoMessageViewTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Most tests need the messages the list fetch stores; it waits until the three rows are
     * listed.
     */
    private InfoListActivity fetchMessages() throws InterruptedException {
        InfoListActivity list = InfoPdfTestSupport.startList();
        waitUntil(() -> ids(list.findViewById(android.R.id.list)).size() == 3);
        return list;
    }

    /** The detail screen opened as the list opens it (category) or as a notification does (force_update). */
    private static InfoMessageView open(long id, String category, boolean force) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoMessageView.class).putExtra("message_id", id);
        // A null category leaves the extra out, as the notification-style opens here do.
        if (category != null) intent.putExtra("category", category);
        if (force) intent.putExtra("force_update", true);
        return Robolectric.buildActivity(InfoMessageView.class, intent).setup().get();
    }

    private static String title(InfoMessageView view) {
        return ((TextView) view.findViewById(R.id.message_title)).getText().toString();
    }

    /**
     * Counts how many times the server stub has been told this message id was opened.
     */
    private static int openings(long id) {
        return Collections.frequency(server.openings(), id);
    }

    @Test
    public void showsTheTappedMessageMarksItReadAndOffersItsLinkAndSharing() throws Exception {
        InfoListActivity list = fetchMessages();
        MessageData tagged = T_Message.getInstance().getMessageData(app, 2);
        // A body with tags, to check that the share text below carries it without them.
        tagged.body = "<b>4月20日</b>に<u>訓練</u>を行います。";
        T_Message.getInstance().setMessageData(app, tagged);
        // Taken before the tap so only the open that follows is counted.
        int before = openings(2);
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        // The list's started intent is used as it is, so the detail gets exactly the extras the
        // list sent.
        InfoMessageView view = Robolectric.buildActivity(InfoMessageView.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("防災訓練のご案内", title(view));
        // The report is sent in the background; the read flag is checked once it has been counted.
        waitUntil(() -> openings(2) == before + 1);
        assertTrue(T_Message.getInstance().getMessageData(app, 2).alreadyRead);

        view.findViewById(R.id.open_url_button).performClick();
        assertEquals(server.baseUrl() + "appli/study", shadowOf(view).getNextStartedActivity().getDataString());
        view.findViewById(R.id.message_sns_button).performClick();
        // Sharing starts a chooser, and the share itself is the intent wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("防災訓練のご案内", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body with tags stripped, then the link, each followed by a blank line.
        assertEquals("4月20日に訓練を行います。\n\n" + server.baseUrl() + "appli/study\n\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storedMessageShownWithoutRequestUnlessStreamedOrForcedAndReportedOnce() throws Exception {
        fetchMessages();
        // Messages 1 and 3 get a stored title, so the title shown tells which copy the screen
        // used.
        for (long id : new long[] {1, 3}) {
            MessageData stored = T_Message.getInstance().getMessageData(app, id);
            stored.title = "stored";
            T_Message.getInstance().setMessageData(app, stored);
        }
        int before = openings(1);
        // Message 1 shows its stored copy at once, yet the open is still reported.
        assertEquals("stored", title(open(1, "", false)));
        waitUntil(() -> openings(1) == before + 1);
        // Message 3 ends up with the server's title although a stored copy exists.
        InfoMessageView streamed = open(3, "", false);
        waitUntil(() -> title(streamed).equals("不審者情報"));
        // Forced with no category, message 1 is fetched again and the server's title replaces the
        // stored one.
        InfoMessageView forced = open(1, null, true);
        waitUntil(() -> title(forced).equals("避難所開設のお知らせ"));
        // Message 1 is read now: neither the forced fetch nor a reopen reports it again. Message
        // 3's report, started later, is waited for first.
        open(1, "", false);
        waitUntil(() -> openings(3) > 0);
        // Message 1 was counted only for its first open, one more than before.
        assertEquals(before + 1, openings(1));
    }

    @Test
    public void previousAndNextStopAtTheEndsOfTheCategory() throws Exception {
        fetchMessages();
        // Message 3 is the newest in the all category, so prev is shown and next is hidden.
        InfoMessageView view = open(3, "", false);
        waitUntil(() -> title(view).equals("不審者情報"));
        View prev = view.findViewById(R.id.message_prev_layout), next = view.findViewById(R.id.message_next_layout);
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        view.findViewById(R.id.message_prev_message_button).performClick();
        assertEquals("防災訓練のご案内", title(view));
        assertEquals(View.VISIBLE, next.getVisibility());
        view.findViewById(R.id.message_prev_message_button).performClick();
        assertEquals("避難所開設のお知らせ", title(view));
        assertEquals(View.INVISIBLE, prev.getVisibility());
        // Prev at the first message of the category leaves it in place.
        view.findViewById(R.id.message_prev_message_button).performClick();
        assertEquals("避難所開設のお知らせ", title(view));
        view.findViewById(R.id.message_next_message_button).performClick();
        assertEquals("防災訓練のご案内", title(view));

        // In category "bousai" message 1 is the only one, so both arrows are hidden.
        InfoMessageView alone = open(1, "bousai", false);
        assertEquals(View.INVISIBLE, alone.findViewById(R.id.message_prev_layout).getVisibility());
        assertEquals(View.INVISIBLE, alone.findViewById(R.id.message_next_layout).getVisibility());
    }

    @Test
    public void invisibleMessageGoesBackAndOfflineWithoutCopyShowsError() throws Exception {
        // Fetched by force with no list fetch first, the invisible message 4 makes the screen
        // finish.
        InfoMessageView invisible = open(4, null, true);
        waitUntil(invisible::isFinishing);

        // Nothing was fetched in this test's offline part, so message 2 has no stored copy to fall
        // back on.
        InfoPdfTestSupport.offline();
        InfoMessageView missing = open(2, "", false);
        // Not waited for: the error dialog is already showing once setup returns.
        AlertDialog dialog = Screens.dialog(missing);
        assertEquals(app.getString(R.string.dialog_message_failed_to_get_the_notification), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void playsLocalAndStreamedSoundsUntilDoneOrStopped() throws Exception {
        fetchMessages();
        // Path where the screen stores the downloaded sound; the media info gives it a 1000 ms
        // length and no preparation delay so the shadow player can play it.
        String local = AppConfig.CREATE_INTERNAL_STORAGE_SOUND_FILE_PATH(app, "chime.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
        InfoMessageView view = open(1, "", false);
        // The sound files are downloaded when the screen resumes.
        waitUntil(() -> new File(local).isFile());
        assertEquals(View.VISIBLE, view.findViewById(R.id.message_player_menu).getVisibility());
        View play = view.findViewById(R.id.message_play_button);
        // The first click starts playback; the second stops it, clears mMediaPlayer and unselects
        // the button.
        play.performClick();
        waitUntil(() -> view.mMediaPlayer != null && view.mMediaPlayer.isPlaying());
        play.performClick();
        assertNull(view.mMediaPlayer);
        assertFalse(play.isSelected());

        String url = server.baseUrl() + "appli/sounds/chime.wav";
        // Message 3's sound is played from the server URL, so the media info is registered for
        // that URI rather than for a file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        InfoMessageView streamed = open(3, "", false);
        waitUntil(() -> title(streamed).equals("不審者情報"));
        View streamPlay = streamed.findViewById(R.id.message_play_button);
        streamPlay.performClick();
        MediaPlayer player = streamed.mMediaPlayer;
        waitUntil(player::isPlaying);
        // Advancing the looper 2 s passes the 1000 ms length, so playback completes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(streamPlay.isSelected());
        assertNull(streamed.mMediaPlayer);

        // A later sound not yet downloaded ends the playback (players act as on a device).
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MessageData two = T_Message.getInstance().getMessageData(app, 1);
        // later.wav has no media info and no downloaded file, so it cannot play after chime.wav.
        two.sounds = "chime.wav,later.wav";
        T_Message.getInstance().setMessageData(app, two);
        InfoMessageView pair = open(1, "", false);
        View pairPlay = pair.findViewById(R.id.message_play_button);
        pairPlay.performClick();
        waitUntil(() -> pair.mMediaPlayer != null && pair.mMediaPlayer.isPlaying());
        // After chime.wav's 1000 ms the next sound fails, so playback ends with the player
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(pairPlay.isSelected());
        assertNull(pair.mMediaPlayer);
    }
}
