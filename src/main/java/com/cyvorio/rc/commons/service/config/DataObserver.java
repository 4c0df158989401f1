package com.cyvorio.rc.commons.service.config;

import java.util.Observer;

/**
 * 仅仅是打一个Tag
 */
public interface DataObserver extends Observer {

}
