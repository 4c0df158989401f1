/*
 * Maintains a most-recent-last list of screen names with no repeats, locked per call.
 */
package com.solsabex.framework.service.events;

import java.util.LinkedList;

/**
 * Keeps the names of the screens in the order they came to the front, latest last.
 */
public class TaskQueue implements TaskFinder {

    private final LinkedList<String> chain = new LinkedList<>();

    @Override
    public synchronized void findTask(String name) {
        // Removing first keeps each name once: with A, B, C stored, a call with A leaves B, C, A.
        chain.remove(name);
        chain.addLast(name);
    }
}
