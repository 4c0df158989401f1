/*
 * Runs CountdownTimer on Robolectric's main looper and moves its clock forward in whole seconds.
 * After each step the test reads which listener callback fired last. The total and the listener
 * are set before start. Cancel ends a run without calling onFinish.
 */
package com.cyvorio.rc.commons.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    @Test
    public void aSixtySecondRunTicksEachSecondDownToZeroThenFinishes() {
        final StringBuilder events = new StringBuilder();
        CountdownTimer timer = new CountdownTimer();
        timer.setTotalSeconds(60);
        timer.setListener(new CountdownTimer.OnCountdownListener() {
            public void onStart(int total) { events.append("start").append(total); }
            // Clearing the buffer before each append keeps only the latest event, so every
            // assertion sees a single callback and the start entry is gone after the first tick.
            public void onTick(int left) { events.setLength(0); events.append("tick").append(left); }
            public void onFinish(int left) { events.setLength(0); events.append("finish"); }
        });
        timer.start();
        // Running queued work without moving the clock already gives tick 59 of 60, so the first
        // tick is posted by start itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tick59", events.toString());
        // 59 more seconds take the count from 59 to 0. One second after that, onFinish replaces
        // the last tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("tick0", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("finish", events.toString());
    }

    @Test
    public void cancelStopsTheRunWithoutFinishing() {
        final StringBuilder events = new StringBuilder();
        CountdownTimer timer = new CountdownTimer();
        timer.setTotalSeconds(3);
        timer.setListener(new CountdownTimer.OnCountdownListener() {
            public void onStart(int total) { }
            public void onTick(int left) { events.append(left); }
            public void onFinish(int left) { events.append("finish"); }
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With a total of 3, the immediate tick gives 2 and the tick one second later gives 1.
        // After cancel, five more seconds add neither 0 nor finish, which leaves "21".
        timer.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("21", events.toString());
    }
}
