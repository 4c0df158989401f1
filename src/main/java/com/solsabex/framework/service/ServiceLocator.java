/*
 * Holds one process-wide ServiceContainer that callers set and later fetch through a singleton
 * created on first use.
 */
package com.solsabex.framework.service;

/**
 * Service Locator
 */
public class ServiceLocator {

    private static ServiceLocator instance;

    public static ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }

        return instance;
    }

    private ServiceLocator() {}

    public void setContainer(ServiceContainer container) {
        this.container = container;
    }

    public ServiceContainer getContainer() {
        return container;
    }

    /**
     * Stays null until setContainer is called, so getContainer can return null.
     */
    private ServiceContainer container = null;
}
