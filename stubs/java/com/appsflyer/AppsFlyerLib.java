// Stand-in for the AppsFlyer 4.x SDK (only 6.x is served; a service that can't run here): logs
// and records what it is given, sends nothing and never calls the listener.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    /** The calls received, e.g. "init", "startTracking"; newest last. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * The dev key is ignored here, whereas the real SDK uses it to identify the app to AppsFlyer.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        record("init");
        return this;
    }

    public void startTracking(Application application) {
        record("startTracking");
    }

    private static void record(String call) {
        Log.d("AppsFlyerLib", call);
        CALLS.add(call);
        if (CALLS.size() > 100) CALLS.remove(0);
    }
}
