/*
 * Receives Firebase Cloud Messaging events: a new registration token is saved under "device_token"
 * and reported to the server, and each data message becomes a posted notification, possibly
 * followed by a sound request. onMessageReceived copies the data payload into an Intent, which
 * createNotification reads for channel, title, body, icon URL and tap target.
 * getNotificationChannelId resolves the channel for both the notification and the sound check. The
 * static isWorking flag is shared by every instance. It is raised just before the ordered sound
 * broadcast and cleared by that broadcast's final receiver. While it is raised, later messages are
 * still posted, but they send no list refresh and no sound request.
 */
package com.garbemex.ina.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.garbemex.ina.R;
import com.garbemex.ina.activities.InfoListActivity;
import com.garbemex.ina.activities.InfoMessageView;
import com.garbemex.ina.activities.TopActivity;
import com.garbemex.ina.receivers.NotificationSoundReceiver;
import com.garbemex.ina.utils.DeviceTokenUtils;
import com.garbemex.ina.utils.NotificationChannelUtils;
import com.garbemex.ina.utils.PrefUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase Cloud Messaging
 */
public class FirebaseInstanceIDService extends FirebaseMessagingService {

    /**
     * Sound name used when the critical_alert JSON has no "sound" key.
     */
    static final String FIREBASE_DEFAULT_SOUND_VALUE = "default";

    private String TAG = 
        FirebaseInstanceIDService.class.getSimpleName();

    /**
     * Static and volatile, so every service instance and thread sees one value. It stays true from
     * the sound broadcast until its result receiver runs.
     */
    private static volatile boolean isWorking = false;

    /**
     * Single-thread executor created in onCreate and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    @Override
    public void onCreate() {
        super.onCreate();

        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets queued ones finish. The wait below allows them up to
        // 10 seconds before shutdownNow interrupts whatever is left.
        mExecutorService.shutdown();
        try {
            if (!mExecutorService.awaitTermination(10,
                TimeUnit.SECONDS)) {
                mExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // If this thread is interrupted while waiting, the remaining tasks are cancelled right
            // away.
            mExecutorService.shutdownNow();
        }

        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken token=" + token);

        //
        // save token
        //
        PrefUtils.setPrefString("device_token",
            token, getApplicationContext());

        // The token was stored above first, so it stays available through getDeviceToken even when
        // the send returns early because there is no connection. The only checked failure is URL
        // encoding, which is printed and ignored.
        try {
            DeviceTokenUtils.sendUpdateDeviceToken(
                getApplicationContext(), token);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receive message from FCM
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with no data payload are ignored here entirely.
        if (!remoteMessage.getData().isEmpty()) {
            Context context = getApplicationContext();
            Log.d(TAG, "Message getPriority: " + remoteMessage.getPriority());
            Log.d(TAG, "Message getSentTime: " + remoteMessage.getSentTime());

            // The map's toString is built only for the debug log below.
            String dataPayload = remoteMessage.getData().toString();

            Log.d(TAG, "Message data payload: " + dataPayload);

            // Hashmap から インテント へ変換する
            Iterator<Map.Entry<String, String>> it = remoteMessage.getData().entrySet().iterator();
            // Each data entry becomes a String extra, with CRLF turned into LF; for example,
            // "a\r\nb" is stored as "a\nb".
            Intent dataIntent = new Intent();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (entry.getValue() instanceof String) {
                    String value = entry.getValue();
                    dataIntent.putExtra(entry.getKey(), value.replace("\r\n", "\n"));
                } else {
                    dataIntent.putExtra(entry.getKey(), entry.getValue());
                }
            }

            // Notification の作成
            Notification notification = createNotification(context,
                dataIntent);
            // A null notification means the channel is disabled or blocked. In that case nothing
            // is posted, broadcast or played.
            if (notification != null) {
                Log.d(TAG, "Notification Created");

                // Remains 0 when the payload has no serial_id.
                int notificationId = 0;

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(
                            Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // serial_id の下5桁を通知IDとする
                    String serialId = dataIntent.getStringExtra("serial_id");
                    // The notification id is the last five characters of serial_id. For example,
                    // "1234567" gives 34567, and "42" stays 42. Messages whose serial_ids share
                    // the last five digits replace each other. Without serial_id the id stays 0.
                    if (serialId != null && 5 < serialId.length()) {
                        // serial_id must be a decimal number, or parseInt throws
                        // NumberFormatException out of this method.
                        notificationId = Integer.parseInt(serialId.substring(serialId.length() - 5));
                    } else if (serialId != null) {
                        notificationId = Integer.parseInt(serialId);
                    }
                    // The tag and the id together identify the notification, so cancelling or
                    // replacing it later needs both.
                    notificationManager.notify(
                        "bousai_app", notificationId, notification);
                }

                // 別の通知を処理中でないかチェック
                if (!isWorking) {
                    // 一覧の更新をブロードキャストする
                    {
                        // setPackage limits the list-refresh broadcast to this app's own
                        // receivers.
                        Intent intent = new Intent();
                        intent.setAction("com.garbemex.ina.UPDATE_LIST");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }

                    // 着信音
                    {
                        // Resolved the same way as in createNotification, so the sound check
                        // applies to the channel the notification was posted on.
                        String channelId = getNotificationChannelId(
                            context, dataIntent);

                        // 通知チャンネルに紐づく着信音がキャンセルされていないか
                        boolean canPlayNotificationSound =
                            NotificationChannelUtils.canPlayNotificationSound(
                                context, channelId);

                        // These defaults matter only inside the critical_alert branch. A volume of
                        // -1 means no volume was given.
                        boolean isCriticalAlert = false;
                        String soundName = FIREBASE_DEFAULT_SOUND_VALUE;
                        float volume = -1;

                        // 音声設定を取得
                        {
                            String criticalAlertString = dataIntent.getStringExtra("critical_alert");
                            // Without a critical_alert extra, no sound broadcast is sent and
                            // isWorking stays false.
                            if (criticalAlertString != null) {
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(criticalAlertString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Malformed JSON leaves json null, so no sound is requested and
                                // the flag is not raised.
                                if (json != null) {
                                    // 処理中フラグを立てる
                                    isWorking = true;

                                    // Any nonzero "critical" value, such as 1 or -1, counts as
                                    // critical. A missing or non-numeric value gives 0, which is
                                    // false.
                                    isCriticalAlert = (0
                                        != json.optInt("critical",
                                            0)) ? true : false;
                                    soundName = json.optString(
                                        "sound", FIREBASE_DEFAULT_SOUND_VALUE);
                                    // -1 when "volume" is absent or not a number.
                                    volume = (float) json.optDouble(
                                        "volume", -1);

                                    // 着信音の再生をブロードキャストし、完了時にフラグを戻す
                                    Intent sendIntent = new Intent(context,
                                        NotificationSoundReceiver.class);
                                    // The explicit receiver class, action and package together
                                    // target only NotificationSoundReceiver in this app.
                                    sendIntent.setAction(
                                        "com.garbemex.ina.PLAY_NOTIFICATION_SOUND");
                                    sendIntent.setPackage(getPackageName());
                                    sendIntent.putExtra("can_play_sound",
                                        canPlayNotificationSound);
                                    sendIntent.putExtra("critical_alert",
                                        isCriticalAlert);
                                    sendIntent.putExtra("sound_name",
                                        soundName);
                                    sendIntent.putExtra("volume", volume);

                                    // The anonymous receiver is the ordered broadcast's final
                                    // receiver. It runs after every other receiver has finished
                                    // and clears isWorking. The null scheduler runs it on the main
                                    // thread, and -1 is the initial result code, with no initial
                                    // data or extras.
                                    sendOrderedBroadcast(
                                        sendIntent,
                                        null,
                                        new BroadcastReceiver() {
                                            @Override
                                            public void onReceive(Context context,
                                                                  Intent intent) {
                                                isWorking = false;
                                            }
                                        },
                                        null,
                                        -1,
                                        null,
                                        null);
                                }
                            }
                        }
                    }
                } else {
                    // 処理中の場合はログ出力のみ
                    String messageId = dataIntent.getStringExtra("message_id");
                    // While another sound is in progress, only the message id is logged; the
                    // notification itself has already been posted above.
                    Log.d(TAG, "Now Notification Sound From MessageId = " + messageId);
                }
            } else {
                Log.d(TAG, "App Notification Setting is disabled");
            }
        }
    }

    //========================================================
    // デバイストークン情報を取得する
    //========================================================
    public static String getDeviceToken(Context context) {
        // Returns "" when onNewToken has not stored a token yet.
        return PrefUtils.getPrefString("device_token", "", context);
    }

    private static String getNotificationChannelId(Context context, Intent intent) {
        // A null or empty "android_channel_id" falls back to the app's default channel resource.
        String channelId = intent.getStringExtra("android_channel_id");
        if (channelId == null || channelId.isEmpty()) {
            channelId =
                context.getResources().getString(
                    R.string.notification_channel_id);
        }

        return channelId;
    }

    @Nullable
    private static Notification createNotification(Context context, Intent intent) {
        String channelId = getNotificationChannelId(context, intent);

        // 通知チャンネルが無効 or ブロック中の場合は通知しない
        if (!NotificationChannelUtils.isNotificationsEnabled(
            context, channelId)) {
            // Returning here before building means a blocked channel also skips the icon download
            // below.
            return null;
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId);

        // 通知ヘッダー（タイトル / 本文）
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("body");

        NotificationCompat.BigTextStyle bigText
            = new NotificationCompat.BigTextStyle();
        // Title and body go to both the collapsed view and the expanded BigTextStyle. Empty or
        // missing values are simply left unset.
        if (title != null && !title.isEmpty()) {
            builder.setContentTitle(title);
            bigText.setBigContentTitle(title);
        }

        if (text != null && !text.isEmpty()) {
            builder.setContentText(text);
            bigText.bigText(text);
        }

        builder.setStyle(bigText);

        // 通知アイコン（画像）
        String iconUrl = intent.getStringExtra("icon");
        // The icon is downloaded synchronously on the calling thread before the notification is
        // built. Any failure only leaves out the large icon.
        if (iconUrl != null && !TextUtils.isEmpty(iconUrl)) {
            // Only values that start with "http" are fetched, which includes https URLs.
            if (4 <= iconUrl.length() && iconUrl.startsWith("http")) {
                InputStream in = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(iconUrl);
                    connection =
                            (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    // Any status other than 200 skips decoding and leaves the notification without
                    // a large icon.
                    if (connection.getResponseCode() ==
                        HttpURLConnection.HTTP_OK) {
                        in = connection.getInputStream();

                        if (in != null) {
                            Bitmap iconBitmap =
                                    BitmapFactory.decodeStream(in);

                            // decodeStream returns null when the bytes are not a decodable image.
                            if (iconBitmap != null) {
                                builder.setLargeIcon(iconBitmap);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the stream and disconnects on both the success and
                    // the IOException paths.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }

        // A notification cannot be posted without a small icon, so this is set unconditionally.
        builder.setSmallIcon(R.drawable.ic_notification);

        // set defaults flag to Notification Builder object
        builder.setDefaults(Notification.DEFAULT_LIGHTS
                | Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE);

        // タップで自動リムーブ設定
        builder.setAutoCancel(true);

        // タップ時の遷移先（Top → 一覧 → 詳細）
        String messageIdString = intent.getStringExtra("message_id");
        // A tap target is attached only when message_id is present and positive. Otherwise tapping
        // just dismisses the notification.
        if (messageIdString != null) {
            // message_id must be a decimal number, or parseLong throws NumberFormatException.
            long messageId = Long.parseLong(messageIdString);
            if (0 < messageId) {
                Intent detailIntent = new Intent(context, InfoMessageView.class);
                detailIntent.putExtra("message_id", messageId);
                detailIntent.putExtra("force_update", true);
                Intent listIntent = new Intent(context, InfoListActivity.class);
                Intent topIntent = new Intent(context, TopActivity.class);
                topIntent.putExtra("force_update", true);

                TaskStackBuilder stackBuilder =
                        TaskStackBuilder.create(context);
                // Back-stack order: the detail view opens on top, so Back leads to the list and
                // then to the top screen.
                stackBuilder.addNextIntent(topIntent);
                stackBuilder.addNextIntent(listIntent);
                stackBuilder.addNextIntent(detailIntent);

                int requestCode;
                // Messages with more than five characters use their last five as the request code;
                // for example, "9876543" gives 76543, and "42" stays 42. Equal codes share one
                // PendingIntent, whose extras FLAG_UPDATE_CURRENT then overwrites.
                if (0 < messageIdString.length() && 5 < messageIdString.length()) {
                    requestCode = Integer.parseInt(messageIdString.substring(messageIdString.length() - 5));
                } else {
                    requestCode = Integer.parseInt(messageIdString);
                }

                // Recent Android versions require a PendingIntent to declare whether it is
                // mutable. FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
                int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

                PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestCode,
                    flags);
                builder.setContentIntent(pendingIntent);
            }
        }

        // The timestamp is taken at build time, not from the message's sent time.
        builder.setWhen(System.currentTimeMillis());

        return builder.build();
    }
}
