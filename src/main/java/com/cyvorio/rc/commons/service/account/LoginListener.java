/*
 * Reports a logout attempt: start, then success or failure, without details.
 */
package com.cyvorio.rc.commons.service.account;

public interface LoginListener {

    void onStart();

    void onSuccess();

    void onFailure();
}
