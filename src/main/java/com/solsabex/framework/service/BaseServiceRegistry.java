/*
 * Holds the app's shared services in a string-keyed map that BaseApp.getSystemService consults
 * before the platform. registerFrameworkServices builds the framework set, including the
 * ServiceBus that binds PlayerService and the player control wired to it. Because register keeps
 * the first holder per key, a subclass that registers a key before calling this keeps its own
 * service. Unknown keys return null, letting BaseApp fall back to platform services.
 */
package com.solsabex.framework.service;

import com.solsabex.framework.service.action.HandlerDispatcher;
import com.solsabex.framework.service.action.ProcessActionReceiver;
import com.solsabex.framework.service.bus.MessengerHost;
import com.solsabex.framework.service.bus.ServiceBus;
import com.solsabex.framework.service.events.TaskQueue;
import com.solsabex.framework.service.navigate.impl.DefaultSceneNavigator;
import com.solsabex.framework.service.network.NetworkObserver;
import com.solsabex.framework.service.player.MessengerPlayerControl;
import com.solsabex.framework.service.web.WebEventService;
import com.solsabex.framework.utils.BaseApp;

import java.util.HashMap;

/**
 * Service Registry: the framework's services; apps extend it with their own.
 */
public class BaseServiceRegistry implements ServiceContainer {

    /**
     * Maps key to service; values have any type, so callers cast what get returns.
     */
    private HashMap<String, Object> services = new HashMap<String, Object>();

    /**
     * The player control is created before it is attached to the bus, so the bus can hand its
     * messenger to the control via onBind. Keys already taken are skipped, so calling this twice
     * keeps the first instances.
     */
    protected void registerFrameworkServices() {
        register("networkobserver_srv", new NetworkObserver());

        MessengerHost serviceBus = new ServiceBus(BaseApp.getAppContext());
        // Constructing the bus starts binding PlayerService at once; the connection completes
        // later through its ServiceConnection on the main thread.
        register("service_bus", serviceBus);

        MessengerPlayerControl playerControl = new MessengerPlayerControl(BaseApp.getAppContext());
        register("player_bus", playerControl);
        // If the service is already connected, registerListener calls onBind straight away;
        // otherwise onBind arrives when the connection completes.
        serviceBus.registerListener(playerControl);

        register("svs_event_chain", new TaskQueue());
        // Each HandlerDispatcher starts its own HandlerThread, so these two keys run work on two
        // separate background threads.
        register(HandlerDispatcher.KEY, new HandlerDispatcher(HandlerDispatcher.KEY));
        register(HandlerDispatcher.KEY_NETWORK, new HandlerDispatcher(HandlerDispatcher.KEY_NETWORK));
        register("srv_scene_manager", new DefaultSceneNavigator());
        register("web_event_srv", new WebEventService());
        // Uses the package name as the main process name, so only the main process listens for the
        // broadcast.
        register(ProcessActionReceiver.KEY, new ProcessActionReceiver(BaseApp.getAppContext()));
    }

    @Override
    public Object get(String key) {
        // Returns null for an unknown key, and BaseApp then falls back to the platform service of
        // that name.
        return services.get(key);
    }

    /**
     * The first registration wins: a second register with the same key is ignored silently, and
     * the new holder is not stored.
     */
    public void register(String key, Object holder) {
        // The check is on the key, not the value, so a key stored with a null holder still blocks
        // later registrations.
        if (services.containsKey(key)) {
            return;
        }

        services.put(key, holder);
    }

    /**
     * Does nothing, so registered services and their threads stay alive after release.
     */
    @Override
    public void release() {

    }
}
