/*
 * Looks up the wlan0 network interface through java.net and turns its hardware address bytes into
 * text, with every failure path ending in DEFAULT_MAC.
 */
package com.solnevik.rhythm.utils;

import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtil {
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * MAC of the wlan0 interface as "aa:bb:cc:dd:ee:ff"; the Android placeholder 02:00:00:00:00:00
     * when there is no such interface or it cannot be read.
     */
    public static String getWifiMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name match ignores case, and only the first interface named wlan0 is
                // examined; its result is returned at once.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) continue;
                byte[] bytes = nif.getHardwareAddress();
                if (bytes == null || bytes.length == 0) return DEFAULT_MAC;
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) sb.append(':');
                    // Masking with 0xff turns a negative byte into 0..255, so each byte becomes
                    // exactly two lowercase hex digits, e.g. -1 gives ff and 10 gives 0a.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            return DEFAULT_MAC;
        }
        return DEFAULT_MAC;
    }
}
