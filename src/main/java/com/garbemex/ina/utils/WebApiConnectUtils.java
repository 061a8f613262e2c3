/*
 * Runs one HTTP GET on a single-thread executor and reports the body or an error through a
 * Listener. A 200 status yields success; any other status or any exception yields failed.
 * Callbacks run on the worker thread unless inTheMainThread is true, in which case they are posted
 * to a main-looper handler. execute shuts the executor down right after submitting, so each
 * instance serves one request: a second execute call throws RejectedExecutionException. isFinished
 * reports whether the task has ended, and cancel interrupts it.
 */
package com.garbemex.ina.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebApiConnectUtils {

    /**
     * A connection or read that stalls past 30 seconds throws, and the error is reported through
     * failed.
     */
    final int CONNECTION_TIMEOUT = 30000; //[msec]
    final int READ_TIMEOUT = 30000;   //[msec]

    public interface Listener {
        void success( String response);
        void failed( String error);
    }
    private Listener mCallbackListener = null;
    private final Handler mHandler;

    /**
     * The executor is one-shot, because it is shut down after the first execute.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    public WebApiConnectUtils( Listener listener) {
        mHandler = new Handler(Looper.getMainLooper());
        mCallbackListener = listener;
    }

    /**
     *
     * @param url
     *                  [必須] アクセス先
     */
    public void execute(String url) {
        // Defaults to delivering callbacks on the worker thread.
        execute(url, false);
    }

    /**
     *
     * @param url
     *                  [必須] アクセス先
     * @param inTheMainThread
     *                  trueのとき、mCallbackListenerのコールバックはメインスレッドで行われる.
     */
    public void execute(String url, boolean inTheMainThread){

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    StringBuilder allTxt = new StringBuilder();
                    URL apiUrl = new URL(url);//[★引数]api
                    conn = (HttpURLConnection)apiUrl.openConnection();
                    conn.setConnectTimeout(CONNECTION_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("GET");

                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    if(responseCode == HttpURLConnection.HTTP_OK){
                        InputStream inputStream = conn.getInputStream();

                        // UTF-8 is used to decode the body whenever the response carries no
                        // content-encoding header.
                        String encoding = conn.getContentEncoding();
                        if(null == encoding){
                            encoding = "UTF-8";
                        }

                        InputStreamReader inReader = new InputStreamReader(inputStream,encoding);
                        BufferedReader bufReader = new BufferedReader(inReader);
                        String line;

                        // readLine strips line terminators, so a body of "a\nb" reaches the
                        // listener as "ab".
                        while((line = bufReader.readLine()) != null){
                            allTxt.append(line);
                        }

                        bufReader.close();
                        inReader.close();
                        inputStream.close();

                        if( mCallbackListener != null) {
                            // The result is copied into a local so the posted Runnable can read it
                            // after this method's loop has ended.
                            String result = allTxt.toString();
                            if( inTheMainThread) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallbackListener.success(result);
                                    }
                                });
                            } else {
                                mCallbackListener.success(result);
                            }
                        }
                    } else {
                        if( mCallbackListener != null) {
                            // For example, a 404 response produces "ResponseCode is Not OK. detail
                            // value = 404".
                            String errorMessage = String.format( Locale.JAPAN,
                                    "ResponseCode is Not OK. detail value = %d",
                                    responseCode);
                            if( inTheMainThread) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallbackListener.failed(errorMessage);
                                    }
                                });
                            } else {
                                mCallbackListener.failed(errorMessage);
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // getMessage can return null, so failed may be called with a null string.
                    final String errorMessage = e.getMessage();
                    if( mCallbackListener != null) {
                        if( inTheMainThread) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallbackListener.failed(errorMessage);
                                }
                            });
                        } else {
                            mCallbackListener.failed(errorMessage);
                        }
                    }
                } finally {
                    // Closes the connection and its streams on every path, errors included.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        // shutdown lets the submitted task run to completion but refuses new ones. isTerminated
        // turns true only after the task returns.
        mExecutorService.shutdown();
    }

    public boolean isFinished() {
        return mExecutorService.isTerminated();
    }
    public void cancel() {
        // Interrupts the worker thread but does not disconnect it directly, so an in-progress read
        // ends only if it reacts to the interrupt or hits its timeout.
        mExecutorService.shutdownNow();
    }
}
