package com.solsabex.framework.service.events;

import com.solsabex.framework.service.Service2;

/**
 * The event chain (key svs_event_chain): told each time a screen comes to the front.
 */
public interface TaskFinder extends Service2 {

    void findTask(String name);
}
