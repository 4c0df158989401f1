/*
 * A service type that holds one static flag, valid.
 */
package com.cyvorio.rc.commons.state;

import com.cyvorio.rc.commons.service.AppService;

public class ValidationState implements AppService {
    private static boolean valid;
}
