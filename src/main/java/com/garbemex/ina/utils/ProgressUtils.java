/*
 * Manages one progress dialog at a time through a shared, lazily created instance. Each show first
 * closes any dialog found under the "progress_dialog" tag, then shows a new CustomProgressDialog,
 * and can arm a timer that force-closes it after 30 seconds. The timer fires on a background
 * thread, so the dismissal is posted to a main-looper handler. The update methods forward to the
 * current dialog and do nothing when none is showing. Both dismiss paths clear the dialog
 * reference and cancel a pending timer.
 */
package com.garbemex.ina.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.garbemex.ina.dialog.CustomProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressUtils {
    final int PROGRESS_TIMEOUT = 30000; //[msec]
    private CustomProgressDialog mProgressDialog = null;
    private Handler mHandler;
    private Timer mTimer = null;

    /**
     * The instance is created on the first call with an unsynchronized check; the public
     * constructor still allows separate instances.
     */
    public static ProgressUtils getInstance() {
        if( mInstance == null) {
            mInstance = new ProgressUtils();
        }
        return mInstance;
    }
    private static ProgressUtils mInstance;
    public ProgressUtils() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void showProgressDialog( FragmentManager manager,
                                    String message) {
        showProgressDialog( manager, message,
                CustomProgressDialog.ePROGRESS_TYPE.PROGRESS_CIRCLE);
    }


    /**
     * The shorter overloads default to a circular progress dialog without a timeout.
     */
    public void showProgressDialog( FragmentManager manager,
                                    String message,
                                    CustomProgressDialog.ePROGRESS_TYPE progressType) {
        showProgressDialog( manager, message,
                progressType, false);
    }

    public void showProgressDialog( FragmentManager manager,
                                    String message,
                                    CustomProgressDialog.ePROGRESS_TYPE progressType,
                                    boolean isTimeout) {
        // The lookup is by tag in the given manager, so a dialog shown earlier through another
        // instance is closed too.
        forceDismissDialog( manager);
        mProgressDialog = CustomProgressDialog.newInstance( message, progressType);
        mProgressDialog.show( manager, "progress_dialog");
        if( isTimeout ) {
            // 指定秒経っても終わらなかったら強制終了
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, and fragment dismissal has to
                    // happen on the main thread, hence the post.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            forceDismissDialog(manager);
                        }
                    });
                }
            }, PROGRESS_TIMEOUT);
        }
    }

    public void dismissProgressDialog() {
        if( mProgressDialog != null) {
            mProgressDialog.dismiss();

            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            mProgressDialog = null;
        }
    }
    public void updateMessage( String message) {
        if( mProgressDialog != null) {
            mProgressDialog.updateMessage( message);
        }
    }
    public void updateCustomProgressType( CustomProgressDialog.ePROGRESS_TYPE progressType) {
        if( mProgressDialog != null) {
            mProgressDialog.updateCustomProgressType(progressType);
        }
    }
    public void updateProgress( int percentage) {
        if( mProgressDialog != null) {
            mProgressDialog.updateProgress(percentage);
        }
    }
    /**
     * Unlike dismissProgressDialog, which uses the stored reference, this finds the dialog by its
     * tag, and it touches the timer only when a dialog was found.
     */
    private void forceDismissDialog(FragmentManager manager) {
        // ダイアログを取得できたら強制的にdismissする
        CustomProgressDialog progressDialog = (CustomProgressDialog) manager.findFragmentByTag("progress_dialog");
        if( progressDialog != null) {
            progressDialog.dismiss();

            mProgressDialog = null;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
