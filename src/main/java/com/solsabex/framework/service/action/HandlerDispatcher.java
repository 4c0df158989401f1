/*
 * Runs posted Runnables on a dedicated background thread. The constructor starts a named
 * HandlerThread and binds a Handler to its Looper, and post and postDelayed hand work to that
 * Handler. Tasks therefore run one at a time, in posting order, off the caller's thread.
 */
package com.solsabex.framework.service.action;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * dispatch thread
 */
public class HandlerDispatcher implements Dispatcher {

    public static final String KEY = "srv_io_handler";
    public static final String KEY_NETWORK = "srv_io_handler_network";

    private Handler handler;

    public HandlerDispatcher(String name) {
        HandlerThread ht = new HandlerThread(name);
        ht.start();
        // The Handler must be built after ht.start(), because getLooper waits until the started
        // thread has a Looper.
        handler = new Handler(ht.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                HandlerDispatcher.this.dispatchMessage(msg);
            }
        };
    }

    @Override
    public void post(Runnable r) {
        if (handler == null) {
            return;
        }

        handler.post(r);
    }

    @Override
    public void postDelayed(Runnable r, long delayMillis) {
        if (handler == null) {
            return;
        }

        handler.postDelayed(r, delayMillis);
    }

    private void dispatchMessage(Message msg) {

    }
}
