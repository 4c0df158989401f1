/*
 * Receives account changes: a user stored after a login, or a user removed on logout.
 */
package com.cyvorio.rc.commons.service.account;

import com.cyvorio.rc.commons.database.model.UserItem;

public interface AccountListener {

    void onUserUpdated(UserItem user);

    void onUserRemoved(UserItem user);
}
