/*
 * Formats seconds as zero-padded minutes:seconds. Minutes are not capped, so 3700 gives 61:40.
 */
package com.solnevik.rhythm.utils;

public class TimeUtils {
    public static String format(int seconds) {
        int minute = seconds / 60;
        int second = seconds % 60;
        return String.format("%02d:%02d", minute, second);
    }
}
