/*
 * Creates high-importance notification channels and reads back whether a channel is usable and
 * whether it can sound; both checks treat a channel never created as false.
 */
package com.garbemex.ina.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

/**
 * 通知チャンネルの作成と、チャンネルの状態の確認を行います。
 */
public class NotificationChannelUtils {

    /**
     * 通知チャンネルを作成します（同じIDのチャンネルがあれば名前と説明だけが更新されます）。
     *
     * @param soundUri 着信音。null のときは端末の標準の通知音
     * @param silent   true のとき着信音なしのチャンネルにする
     */
    public static void createChannel(Context context, String channelId, String name, String description, Uri soundUri, boolean silent) {
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        // With silent false and soundUri null, setSound is skipped and the channel keeps the
        // system default sound; silent true with a uri still gives a silent channel.
        if (silent || soundUri != null) {
            // A null sound makes the channel silent.
            channel.setSound(silent ? null : soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * アプリの通知が許可されていて、チャンネルが作成済みでブロックされていないか
     */
    public static boolean isNotificationsEnabled(Context context, String channelId) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        // The app-wide switch, the channel's existence and its importance must all pass; a channel
        // the user set to none counts as disabled.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * チャンネルの着信音が鳴る設定か（着信音なし、または音を鳴らさない重要度のときは false）
     */
    public static boolean canPlayNotificationSound(Context context, String channelId) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        // Importance LOW or MIN never makes sound, so those fail even when a sound is set.
        return channel != null && channel.getSound() != null
                && channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
    }
}
