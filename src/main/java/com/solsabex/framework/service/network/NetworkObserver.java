package com.solsabex.framework.service.network;

import com.solsabex.framework.service.Service;

/**
 * Key networkobserver_srv; nothing in the app observes the network through it.
 */
public class NetworkObserver implements Service {
}
