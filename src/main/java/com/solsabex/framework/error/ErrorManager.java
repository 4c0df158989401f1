/*
 * Singleton that turns an error code and message into display text, handing the decision entirely
 * to the resolver once one is set.
 */
package com.solsabex.framework.error;

import android.text.TextUtils;

/**
 * The app-wide error text lookup: asks the resolver the app hands in, else gives the message.
 */
public class ErrorManager {

    private static final ErrorManager INSTANCE = new ErrorManager();
    private ErrorMessageResolver resolver;

    public static ErrorManager getInstance() {
        return INSTANCE;
    }

    public void setErrorMessageResolver(ErrorMessageResolver resolver) {
        this.resolver = resolver;
    }

    public String getErrorMessage(String errorCode, String message) {
        if (resolver != null) {
            return resolver.getErrorHint(errorCode, message);
        }
        // E.g. code "E101" with a null or empty message yields "E101".
        return TextUtils.isEmpty(message) ? errorCode : message;
    }
}
