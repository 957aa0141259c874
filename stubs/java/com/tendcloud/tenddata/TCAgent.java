// Stand-in for the TalkingData SDK (not served, a service that can't run here): logs and records
// the pages and events it is given, sends nothing.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TCAgent {
    /** The calls received, e.g. "onPageStart MainActivity", "onEvent sort.C 1"; newest last. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    /**
     * The app ID is ignored here, whereas TalkingData's init uses it to register the app.
     */
    public static void init(Context context, String appId, String channelId) {
        record("init " + channelId);
    }

    public static void onPageStart(Context context, String pageName) {
        record("onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        record("onPageEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        record("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent " + eventId + " " + label);
    }

    private static void record(String call) {
        Log.d("TCAgent", call);
        CALLS.add(call);
        if (CALLS.size() > 100) CALLS.remove(0);
    }
}
