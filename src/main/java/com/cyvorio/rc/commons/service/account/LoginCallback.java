/*
 * Reports one login attempt: start, success with the response, or failure.
 */
package com.cyvorio.rc.commons.service.account;

import com.cyvorio.rc.commons.data.UserInfoResponse;

public interface LoginCallback {
    void onStart();

    void onSuccess(UserInfoResponse response);

    void onFailure(String errorCode, String errorDescription);
}
