/*
 * Declares a Service that runs Runnables on some thread, now or after a delay in milliseconds.
 */
package com.solsabex.framework.service.action;

import com.solsabex.framework.service.Service;

/**
 * 不同线程间消息分发
 */
public interface Dispatcher extends Service {

    public void post(Runnable r);

    public void postDelayed(Runnable r, long delayMillis);
}
