/*
 * Marks a Service that passes actions along a chain of handlers.
 */
package com.solsabex.framework.service.action;

import com.solsabex.framework.service.Service;

public interface ActionChainHandler extends Service {
}
