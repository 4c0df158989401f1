/*
 * Implemented by the app and installed through ErrorManager.setErrorMessageResolver.
 */
package com.solsabex.framework.error;

/**
 * Turns a server error code and message into the text shown to the user.
 */
public interface ErrorMessageResolver {

    String getErrorHint(String error, String message);
}
