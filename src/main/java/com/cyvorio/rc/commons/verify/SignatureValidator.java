/*
 * Service contract for checking the app's signature and reading a package key found during that
 * check.
 */
package com.cyvorio.rc.commons.verify;

import android.content.Context;

import com.solsabex.framework.service.Service;

public interface SignatureValidator extends Service {

    boolean isValid();

    String getPackageKey(Context context);

}
