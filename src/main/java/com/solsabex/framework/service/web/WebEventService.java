package com.solsabex.framework.service.web;

import com.solsabex.framework.service.Service;

/**
 * Key web_event_srv; nothing in the app sends web events through it.
 */
public class WebEventService implements Service {
}
