/*
 * Starts a BlinkTimer twice on Robolectric's paused main looper and counts ticks: 1500 ms gives 3,
 * one per 500 ms, so the second start added no second chain of ticks, which would give 6, and
 * after stop another 1500 ms adds none.
 */
package com.jalnoto.hq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The paused player's blinking time label: one tick every 500 ms on the main thread, however often
 * the screens call start (they do on every Paused broadcast), and none after stop.
 */
@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    private int ticks = 0;

    @Test
    public void ticksEveryHalfSecondUntilStopped() {
        BlinkTimer timer = new BlinkTimer(() -> ticks++);
        timer.start();
        timer.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks);

        timer.stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks);
    }
}
