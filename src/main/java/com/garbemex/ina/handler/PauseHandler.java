/*
 * Holds back messages while paused and replays them on resume, so that work such as showing or
 * dismissing a progress dialog waits until the owner can act on it. While paused, dispatchMessage
 * stores a copy of each arriving message instead of handling it.
 */
package com.garbemex.ina.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.Queue;

public class PauseHandler extends Handler {

    public static final int MSG_WHAT_SHOW_PROGRESS_DIALOG   = 1;
    public static final int MSG_WHAT_DISMISS_PROGRESS_DIALOG= 2;

    public PauseHandler(@NonNull Looper looper) {
        super(looper);
    }

    public PauseHandler(@NonNull Looper looper, @Nullable Handler.Callback callback) {
        super(looper, callback);
    }

    // message Queue
    final Queue<Message> messageQueueBuffer = new LinkedList<Message>();

    // pause フラグ
    private boolean isPause = false;

    // pause状態を解除する
    public final void resume(){
        // The flag is cleared before re-sending so the replayed messages are handled instead of
        // being queued again. sendMessage puts them at the back of the looper queue in arrival
        // order, so they run after resume returns.
        isPause = false;

        while(!messageQueueBuffer.isEmpty()){
            Message queuedMessage = messageQueueBuffer.poll();
            if(queuedMessage != null) {
                sendMessage(queuedMessage);
            }
        }
    }

    // pause状態にする
    public final void pause(){
        isPause = true;
    }

    @Override
    public void dispatchMessage(@NonNull Message msg) {
        if (isPause){
            // A copy is stored because the Looper recycles the original once dispatchMessage
            // returns.
            final Message copiedMessage = Message.obtain(msg);
            messageQueueBuffer.offer(copiedMessage);
        }else{
            super.dispatchMessage(msg);
        }
    }
}
