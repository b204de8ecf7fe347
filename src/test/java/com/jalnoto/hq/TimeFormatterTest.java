/*
 * Checks the millisecond label conversion: seconds are truncated and minutes are never folded into
 * hours.
 */
package com.jalnoto.hq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The time labels of the player controls: "m:ss", minutes not wrapped into hours.
 */
public class TimeFormatterTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms truncates to 59 s; it does not round up to 1:00.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
