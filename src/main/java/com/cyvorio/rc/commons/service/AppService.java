package com.cyvorio.rc.commons.service;

import com.solsabex.framework.service.Service;

/**
 * 仅用于打上标签AppService
 */
public interface AppService extends Service {
}
