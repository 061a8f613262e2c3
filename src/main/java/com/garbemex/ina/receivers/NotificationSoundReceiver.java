/*
 * Plays a notification sound on request through a broadcast, keeping the broadcast open with
 * goAsync while a worker thread does the playback. The sound is the app's raw resource matched by
 * name, or the system default notification sound when nothing matches. For a critical alert, and
 * only when the app has notification policy access, the ringer is forced to normal and the ring
 * volume set before playback. The previous ring volume and ringer mode are put back after the
 * sound ends.
 */
package com.garbemex.ina.receivers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.garbemex.ina.utils.FileUtils;

import java.io.IOException;
import java.util.Objects;

public class NotificationSoundReceiver extends BroadcastReceiver {
    private String TAG = NotificationSoundReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and goAsync is never called for it.
        if(Objects.equals(intent.getAction(), "com.garbemex.ina.PLAY_NOTIFICATION_SOUND")){
            // Sound plays unless the sender passes can_play_sound false; an alert counts as
            // critical only when critical_alert is true.
            boolean canPlayNotificationSound = intent.getBooleanExtra("can_play_sound", true);
            boolean isCritical = intent.getBooleanExtra("critical_alert", false);
            String soundName = intent.getStringExtra("sound_name");
            // The volume is a 0 to 1 fraction of the ring stream's maximum. The default of -1, also
            // sent when the payload gives none, sets a critical alert to the maximum.
            float volume = intent.getFloatExtra("volume", -1);
            // goAsync() detaches the result, after which isOrderedBroadcast() reports false.
            final boolean isOrdered = isOrderedBroadcast();

            //非同期処理の実装
            final PendingResult result = goAsync();
            Thread asyncTask = new Thread(){
                @Override
                public void run(){
                    if (canPlayNotificationSound && soundName != null) {
                        // Raw resource names carry no file extension, so a name such as chime.mp3
                        // is looked up only after removeExtension.
                        String rawResourceName = FileUtils.removeExtension(soundName);
                        int resourceID = context.getResources().getIdentifier(rawResourceName, "raw", context.getPackageName());
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // getIdentifier returns 0 when no such resource exists, and in that case
                        // the default notification URI set above is kept.
                        if (resourceID > 0) {
                            ContentResolver resolver = context.getContentResolver();
                            soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceID);
                        }

                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (notificationManager != null && audioManager != null) {
                            // The ringer mode, ring volume and do-not-disturb setting are read
                            // before any change so that the restore step below can put them back.
                            int beforeRingerMode = audioManager.getRingerMode();
                            int beforeRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                            boolean beforeRingIsMute = audioManager.isStreamMute(AudioManager.STREAM_RING);
                            // "zen_mode" の値 (0 = おやすみモード OFF)
                            int beforeZenMode = 0;
                            try {
                                beforeZenMode = Settings.Global.getInt(context.getContentResolver(),
                                        "zen_mode");
                            } catch (Settings.SettingNotFoundException e) {
                                e.printStackTrace();
                            }


                            // The volume is scaled to the ring stream's steps and rounded. With a
                            // maximum of 7, a volume of 0.5 gives round(3.5) = 4, and the default
                            // -1 gives the full 7. Flag 0 shows no volume UI.
                            if (isCritical && notificationManager.isNotificationPolicyAccessGranted()) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                audioManager.setStreamVolume(AudioManager.STREAM_RING,
                                        Math.round((volume < 0 ? 1 : volume) * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)), 0);
                            }

                            MediaPlayer mediaPlayer = new MediaPlayer();
                            try {
                                mediaPlayer.setDataSource(context, soundUri);
                                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                                // Playing on the legacy ring stream ties loudness to the ring
                                // volume just set. When no override was applied, the sound follows
                                // the user's current ring settings.
                                builder.setLegacyStreamType(AudioManager.STREAM_RING);

                                mediaPlayer.setAudioAttributes(builder.build());
                                mediaPlayer.prepare();

                                mediaPlayer.start();

                                // Polling every 500 ms blocks this worker until playback ends, so
                                // the settings restore and finish both wait for the whole sound.
                                while (mediaPlayer.isPlaying()) {
                                    Thread.sleep(500);
                                }
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                mediaPlayer.release();
                            } catch (InterruptedException | IOException e) {
                                e.printStackTrace();
                                mediaPlayer.release();
                            }
                            // The condition is checked again, not remembered from before playback.
                            // The volume is restored first, then the ringer mode.
                            if (isCritical && notificationManager.isNotificationPolicyAccessGranted()) {
                                audioManager.setStreamVolume(AudioManager.STREAM_RING, beforeRingVolume, 0);

                                // Normal mode needs no action because the override already set it.
                                // For any other earlier mode, the ring stream is muted when
                                // do-not-disturb was off (zen_mode 0); otherwise silent mode is
                                // set.
                                switch (beforeRingerMode) {
                                    case AudioManager.RINGER_MODE_VIBRATE:
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                        break;
                                    case AudioManager.RINGER_MODE_NORMAL:
                                        break;
                                    default:
                                        if (beforeZenMode == 0) {
                                            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                                        } else {
                                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // Only an ordered broadcast passes a result code on to later receivers, so the
                    // code is set only in that case, using the flag captured before goAsync.
                    if(isOrdered){
                        result.setResultCode(Activity.RESULT_OK);
                    }
                    // 完了を通知，ここまで初めて非同期処理として終了する
                    result.finish();
                    return;
                }
            };
            asyncTask.start();
        }
    }
}
