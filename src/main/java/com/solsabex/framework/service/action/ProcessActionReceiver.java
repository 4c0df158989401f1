/*
 * Receives broadcasts carrying an action name and a Bundle and passes them down a list of
 * ActionHandlers. The receiver is registered only when the running process matches the given
 * process name, so other processes build the object without listening. Each broadcast's action and
 * Bundle are unpacked and offered to the handlers in order until one reports it handled them.
 */
package com.solsabex.framework.service.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.solsabex.framework.utils.BroadcastUtils;
import com.solsabex.framework.utils.ProcessUtils;

import java.util.List;

public class ProcessActionReceiver implements ActionChainHandler {

    public static final String KEY = "action_event_srv";
    public static final String ACTION_PROCESS_SERVICE = "com.solsabex.framework.process_srv";
    public static final String ARGS_ACTION = "args_action";
    public static final String ARGS_BUNDLE = "args_bundle";

    private boolean isMainProcess = false;

    private List<ActionHandler> handlers;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the process-service action is unpacked. If ARGS_ACTION or ARGS_BUNDLE is
            // absent, the handlers get null in its place.
            if (TextUtils.equals(ACTION_PROCESS_SERVICE, intent.getAction())) {
                String action = intent.getStringExtra(ARGS_ACTION);
                Bundle args = intent.getBundleExtra(ARGS_BUNDLE);
                dispatch(action, args);
            }
        }
    };

    public ProcessActionReceiver(Context context, String processName) {
        isMainProcess = isSameProcess(context, processName);

        if (isMainProcess) {
            BroadcastUtils.registerReceiver(receiver, new IntentFilter(ACTION_PROCESS_SERVICE));
        }
    }

    public ProcessActionReceiver(Context context) {
        // Defaults to the package name, which Android uses as the main process name unless the
        // manifest sets another.
        this(context, context.getPackageName());
    }

    /**
     * 将当前进程收到的Action分发给该进程下的组件
     *
     * @param action
     * @param args
     */
    private void dispatch(String action, Bundle args) {
        if (handlers == null) {
            return;
        }

        // List order sets priority: the first handler returning true stops the loop, so later
        // handlers never see that action.
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i).handle(action, args)) {
                break;
            }
        }
    }

    private boolean isSameProcess(Context context, String processName) {
        if (TextUtils.equals(ProcessUtils.getProcessName(context), processName)){
            return true;
        }

        return false;
    }
}
