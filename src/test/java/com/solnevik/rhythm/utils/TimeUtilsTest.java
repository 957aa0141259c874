/*
 * TimeUtils.format turns a count of seconds into zero-padded minutes and seconds; minutes are not
 * rolled into hours, so 3725 s gives 62:05.
 */
package com.solnevik.rhythm.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest {
    @Test
    public void formatsMinutesAndSecondsWithoutHours() {
        assertEquals("00:00", TimeUtils.format(0));
        assertEquals("00:59", TimeUtils.format(59));
        assertEquals("01:00", TimeUtils.format(60));
        assertEquals("62:05", TimeUtils.format(3725));
    }
}
