/*
 * Checked exception for a scene that cannot be opened, carrying the scene name or a reason and,
 * when known, the cause.
 */
package com.solsabex.framework.service.navigate.error;

/**
 * A scene could not be opened.
 */
public class NavigateException extends Exception {

    public NavigateException(String message) {
        super(message);
    }

    public NavigateException(String message, Throwable cause) {
        super(message, cause);
    }
}
