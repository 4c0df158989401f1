/*
 * Looks up shared objects by string key and frees them on release.
 */
package com.solsabex.framework.service;

/**
 * 容器
 */
public interface ServiceContainer {
    Object get(String key);

    void release();
}
