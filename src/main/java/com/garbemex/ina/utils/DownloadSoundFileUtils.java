package com.garbemex.ina.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbemex.ina.constants.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 言語ごとのサウンドファイルを内部ストレージの sounds フォルダへダウンロードします。
 * InfoMessageView はそこにあるファイルをファイル名で再生します。すでにあるファイルは取り直しません。
 * 一覧やファイルの取得に失敗しても、最後に completed() を（メインスレッドで）呼びます
 * （TopActivity のバージョンチェックはこれを待つため）。cancel() したときは呼びません。
 * 同じインスタンスで何度でも startDownloadSoundFiles() できます。
 */
public class DownloadSoundFileUtils {

    public interface Listener {
        void completed();
    }

    private Listener mListener = null;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A new executor for each start, shut down once its task is queued, so isFinished() is true
     * once that start has ended.
     */
    private ExecutorService mExecutorService = null;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @param context  Context
     * @param language 言語ID（R.string.language、API の langid）
     */
    public void startDownloadSoundFiles(Context context, String language) {
        // A start while the previous one still runs is dropped; that one calls completed().
        if (!isFinished()) {
            return;
        }
        // Only the application context is kept, so the background task does not hold the caller.
        Context appContext = context.getApplicationContext();
        String url = AppConfig.API_REQUEST_SOUND_LIST + String.format(AppConfig.LANGUAGE_ID_FORMAT, language);
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.execute(() -> {
            try {
                // 一覧をキャッシュフォルダに受け取ってから読む: {"data":[{"file_name":"xxx.mp3","url":"https://..."}, ...]}
                File listFile = new File(appContext.getCacheDir(), "sound_list.json");
                DownloadFileUtils.download(url, listFile.getPath(), percent -> { });
                JSONArray list = new JSONObject(new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8))
                        .getJSONArray(AppConfig.WEB_RESPONSE_JSON_DATA);
                // Checked between files, so cancel() stops the loop; a file being downloaded stops
                // at its next read.
                for (int i = 0; i < list.length() && !Thread.currentThread().isInterrupted(); i++) {
                    JSONObject sound = list.getJSONObject(i);
                    String localPath = AppConfig.CREATE_INTERNAL_STORAGE_SOUND_FILE_PATH(appContext, sound.getString("file_name"));
                    // Presence is checked by name only: a saved file is never fetched again, even
                    // if the server's copy has changed.
                    if (!FileUtils.exist(localPath)) {
                        try {
                            DownloadFileUtils.download(sound.getString(AppConfig.WEB_RESPONSE_JSON_URL), localPath, percent -> { });
                        } catch (Exception e) {
                            // A failed file is skipped; the next start tries it again.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!Thread.currentThread().isInterrupted() && mListener != null) {
                mHandler.post(() -> mListener.completed());
            }
        });
        mExecutorService.shutdown();
    }

    public boolean isFinished() {
        // True before the first start, so that start is never dropped.
        return mExecutorService == null || mExecutorService.isTerminated();
    }

    public void cancel() {
        // Only valid after a start, because mExecutorService is null before it.
        mExecutorService.shutdownNow();
    }
}
