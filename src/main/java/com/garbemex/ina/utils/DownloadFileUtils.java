/*
 * Runs one HTTP download per instance on its own single-thread executor. It reports progress, then
 * success or failure, to a Listener, either posted to the main thread or called on the worker
 * thread. execute queues the task and shuts the executor down at once, so isFinished turns true
 * when the task ends and cancel interrupts it. The static download does the actual GET and file
 * writing and can be called directly from another thread without a Listener.
 */
package com.garbemex.ina.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * URL のファイルを端末に保存します。WebApiConnectUtils と同じく、1つのインスタンスで1回だけ実行できます。
 * 保存中は「保存先 + .download」に書き、最後まで受け取れたときだけ保存先の名前に変えるので、
 * 途中で失敗・キャンセルしたファイルがキャッシュとして残ることはありません。
 */
public class DownloadFileUtils {

    /**
     * Connect and read time out separately, each after 30 seconds.
     */
    static final int CONNECTION_TIMEOUT = 30000; //[msec]
    static final int READ_TIMEOUT = 30000;   //[msec]

    public interface Listener {
        void success(String savedPath);
        void failed(String message);
        void progress(int percent);
    }

    /**
     * 保存の進み具合（0〜100）を受け取る
     */
    interface ProgressListener {
        void progress(int percent);
    }

    private final Listener mCallbackListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    public DownloadFileUtils(Listener listener) {
        mCallbackListener = listener;
    }

    /**
     * @param url             [必須] ダウンロード元
     * @param localPath       [必須] 保存先
     * @param inTheMainThread trueのとき、mCallbackListenerのコールバックはメインスレッドで行われる.
     */
    public void execute(String url, String localPath, boolean inTheMainThread) {
        mExecutorService.execute(() -> {
            try {
                download(url, localPath, percent -> callback(inTheMainThread, () -> mCallbackListener.progress(percent)));
                callback(inTheMainThread, () -> mCallbackListener.success(localPath));
            } catch (Exception e) {
                e.printStackTrace();
                // getMessage() may be null, as in WebApiConnectUtils.
                String message = e.getMessage();
                callback(inTheMainThread, () -> mCallbackListener.failed(message));
            }
        });
        // Shutting down after the one task still lets it run, but any later execute on this
        // instance is rejected with RejectedExecutionException.
        mExecutorService.shutdown();
    }

    /**
     * With main-thread callbacks, the task can be finished while its posted success or failed has
     * not yet run.
     */
    public boolean isFinished() {
        return mExecutorService.isTerminated();
    }

    public void cancel() {
        // Interrupts the running task; download() stops at its next read and reports failed().
        mExecutorService.shutdownNow();
    }

    private void callback(boolean inTheMainThread, Runnable runnable) {
        if (inTheMainThread) {
            mHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * url を GET して localPath に保存します（呼び出したスレッドで実行）。Content-Length が分かるときは、
     * 進み具合が変わるたびに listener へ 0〜100 を渡します。
     */
    static void download(String url, String localPath, ProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.connect();
        try {
            // Any status but 200 fails; a 404 gives the message "ResponseCode is Not OK. detail
            // value = 404".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("ResponseCode is Not OK. detail value = " + conn.getResponseCode());
            }
            // -1 when the server sends no Content-Length.
            long length = conn.getContentLengthLong();
            File partFile = new File(localPath + ".download");
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int percent = -1;
                int size;
                while ((size = in.read(buffer)) != -1) {
                    // The flag is only checked after a read returns, so a cancel during a stalled
                    // read takes effect when data arrives or the read times out.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, size);
                    total += size;
                    // Without a Content-Length no progress is reported.
                    if (length > 0 && percent != (int) (total * 100 / length)) {
                        percent = (int) (total * 100 / length);
                        listener.progress(percent);
                    }
                }
            } catch (IOException e) {
                partFile.delete();
                throw e;
            }
            // renameTo reports failure by returning false, so that result is turned into an
            // IOException here.
            if (!partFile.renameTo(new File(localPath))) {
                throw new IOException("cannot save " + localPath);
            }
        } finally {
            // Runs on every path, including a non-200 status.
            conn.disconnect();
        }
    }
}
