// Stand-in for the Umeng SDK (not served, a service that can't run here): logs and records the
// pages and events it is given, sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclickAgent {
    /** The calls received, e.g. "onResume MainActivity", "onEvent sort.C 1"; newest last. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static void onResume(Context context) {
        record("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        record("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent " + eventId + " " + label);
    }

    private static void record(String call) {
        Log.d("MobclickAgent", call);
        CALLS.add(call);
        if (CALLS.size() > 100) CALLS.remove(0);
    }
}
