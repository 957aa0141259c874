// Stand-in for the Umeng SDK (not served, a service that can't run here): logs and records what
// it is given, sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    /** The calls received, e.g. "init umeng"; newest last. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        record("init " + channel);
    }

    /**
     * Leaves logging unchanged here; in Umeng it switches the SDK's log output.
     */
    public static void setLogEnabled(boolean enabled) {
        record("setLogEnabled " + enabled);
    }

    private static void record(String call) {
        Log.d("UMConfigure", call);
        CALLS.add(call);
        if (CALLS.size() > 100) CALLS.remove(0);
    }
}
