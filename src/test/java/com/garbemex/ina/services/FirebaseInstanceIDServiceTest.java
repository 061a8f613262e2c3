/*
 * Drives FirebaseInstanceIDService.onMessageReceived with data messages built from string pairs.
 * It then checks what reached Robolectric's notification manager, which broadcasts went out, which
 * sound played and what tapping a notification starts. The first test follows one message through
 * posting, list refresh, sound and the detail screen, and shows that a message arriving while a
 * sound plays is posted without a second sound or refresh. The second test shows the notification
 * channel gating posting, along with the optional fields channel id, message id 0, icon and
 * serial_id.
 */
package com.garbemex.ina.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;
import com.garbemex.ina.activities.InfoListActivity;
import com.garbemex.ina.activities.InfoMessageView;
import com.garbemex.ina.activities.TopActivity;
import com.garbemex.ina.utils.NotificationChannelUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseInstanceIDServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** A data message as FCM hands it to the service. */
    static RemoteMessage push(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value, so an even count is required.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private long broadcasts(String action) {
        // Robolectric keeps every broadcast sent during the test, so this count is cumulative.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    @Test
    public void pushMessagePostsNotificationThatOpensDetailAndPlaysSound() throws Exception {
        // TopActivity creates the app's channel; the message list is open
        NotificationChannelUtils.createChannel(app, app.getString(R.string.notification_channel_id), "n", "d", null, false);
        // The open list registers the receiver for the list refresh broadcast.
        Robolectric.buildActivity(InfoListActivity.class).setup();
        List<DataSource> played = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        List<Thread> workers = new CopyOnWriteArrayList<>();
        // Records the thread that creates each player, so the test can wait until the playing
        // thread has ended.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> workers.add(Thread.currentThread()));
        FirebaseInstanceIDService service = Robolectric.setupService(FirebaseInstanceIDService.class);

        service.onMessageReceived(push("serial_id", "1234567", "message_id", "1", "title", "避難所開設",
                "body", "一行目\r\n二行目", "icon", server.baseUrl() + "appli/images/push_icon.png",
                "critical_alert", "{\"critical\":0,\"sound\":\"alert.wav\"}"));
        // The notification id is serial_id reduced below 100000: 1234567 is posted as 34567, while
        // 42 and 7 stay as they are.
        Notification posted = notifications.getNotification("bousai_app", 34567);
        assertEquals("避難所開設", posted.extras.getString(Notification.EXTRA_TITLE));
        // The body's CRLF line breaks arrive as plain LF.
        assertEquals("一行目\n二行目", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The icon URL is fetched from the test server and set as the large icon.
        assertNotNull(posted.getLargeIcon());
        // The refresh is sent once and scoped to the app's package, and exactly one receiver, the
        // open list's, is registered for it.
        Intent update = new Intent("com.garbemex.ina.UPDATE_LIST").setPackage(app.getPackageName());
        assertEquals(1, broadcasts(update.getAction()));
        assertEquals(1, shadowOf(app).getReceiversForIntent(update).size());

        // a second message while the sound plays: posted, but no sound and no list refresh
        service.onMessageReceived(push("serial_id", "42", "message_id", "2", "title", "t",
                "critical_alert", "{\"sound\":\"alert.wav\"}"));
        assertNotNull(notifications.getNotification("bousai_app", 42));
        // Only one sound broadcast in total, so the second message's sound was skipped.
        assertEquals(1, broadcasts("com.garbemex.ina.PLAY_NOTIFICATION_SOUND"));
        assertEquals(1, broadcasts(update.getAction()));

        // Waits until the single player thread has ended, meaning the sound is over, then runs
        // whatever that thread left on the main looper.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return workers.size() == 1 && !workers.get(0).isAlive();
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The "sound" named in the critical_alert JSON plays as the raw resource alert.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.garbemex.ina/" + R.raw.alert)),
                played.get(0));
        // the sound has finished: the next message refreshes the list again
        service.onMessageReceived(push("serial_id", "43", "message_id", "3", "title", "t"));
        // The refresh count rising to 2 shows that refreshes are suppressed only while a sound is
        // playing.
        assertEquals(2, broadcasts(update.getAction()));

        // tap: the detail on top of the list on top of the top screen (newest started first)
        posted.contentIntent.send();
        // The content intent starts a back stack of three activities, and Robolectric hands them
        // back newest first.
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoMessageView.class.getName(), detail.getComponent().getClassName());
        assertEquals(InfoListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the detail shows the pushed message, fetched from the server
        TextView title = Robolectric.buildActivity(InfoMessageView.class, detail).setup().get().findViewById(R.id.message_title);
        // The title shown comes from the server's copy of message 1, not from the pushed title.
        waitUntil(() -> "避難所開設のお知らせ".equals(title.getText().toString()));
    }

    @Test
    public void channelDecidesWhetherAndWhereMessagesArePosted() {
        FirebaseInstanceIDService service = Robolectric.setupService(FirebaseInstanceIDService.class);
        String channel = app.getString(R.string.notification_channel_id);
        // no channel yet, then the channel turned off: nothing posted, nothing broadcast
        service.onMessageReceived(push("serial_id", "5", "message_id", "5", "title", "t"));
        // A channel with IMPORTANCE_NONE suppresses posting just as a missing channel does.
        manager.createNotificationChannel(new NotificationChannel(channel, "n", NotificationManager.IMPORTANCE_NONE));
        service.onMessageReceived(push("serial_id", "5", "message_id", "5", "title", "t",
                "critical_alert", "{}"));
        // Neither message was posted, not even the second with its critical_alert payload, and no
        // broadcast of any kind was sent.
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // a message naming its own channel; message_id 0 opens nothing; an icon the server lacks is left out
        NotificationChannelUtils.createChannel(app, "other", "n", "d", null, true);
        service.onMessageReceived(push("serial_id", "7", "message_id", "0", "title", "t",
                "android_channel_id", "other", "icon", server.baseUrl() + "appli/images/none.png"));
        Notification posted = notifications.getNotification("bousai_app", 7);
        assertEquals("other", posted.getChannelId());
        assertNull(posted.contentIntent);
        assertNull(posted.getLargeIcon());
        // a message without serial_id is posted too
        service.onMessageReceived(push("message_id", "8", "title", "t", "android_channel_id", "other"));
        // With no serial_id, the notification is posted under id 0.
        assertNotNull(notifications.getNotification("bousai_app", 0));
    }
}
