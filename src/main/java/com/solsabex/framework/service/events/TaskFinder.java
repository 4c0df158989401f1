/*
 * Contract for the service that is told each screen's name as it comes forward; implementations
 * decide what to keep.
 */
package com.solsabex.framework.service.events;

import com.solsabex.framework.service.Service;

/**
 * The event chain (key svs_event_chain): told each time a screen comes to the front.
 */
public interface TaskFinder extends Service {

    void findTask(String name);
}
