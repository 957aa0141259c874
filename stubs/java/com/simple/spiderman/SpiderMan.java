// Stand-in for the SpiderMan crash library (not served): records an uncaught crash (log and
// <cache dir>/spiderman-crash.txt) and hands it on to the previous handler.
package com.simple.spiderman;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class SpiderMan {
    private static final String TAG = "SpiderMan";

    public static void init(Context context) {
        final File crashFile = new File(context.getApplicationContext().getCacheDir(), "spiderman-crash.txt");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // No crash screen is shown here; the library displays the crash details in its own
        // activity.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "uncaught crash in " + thread.getName(), e);
            try (PrintWriter out = new PrintWriter(new FileWriter(crashFile))) {
                out.println(new Date() + " thread " + thread.getName());
                e.printStackTrace(out);
            } catch (Exception ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }
}
