/*
 * Declares one step of a handler chain that may consume named actions.
 */
package com.solsabex.framework.service.action;

import android.os.Bundle;

/**
 * 处理带参数的Action，返回true表示已处理
 */
public interface ActionHandler {
    public boolean handle(String action, Bundle args);
}
