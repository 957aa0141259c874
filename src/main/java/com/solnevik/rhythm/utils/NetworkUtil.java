/*
 * Reports true only when the connectivity service exists and the active network says it is
 * available.
 */
package com.solnevik.rhythm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solnevik.rhythm.App;

public class NetworkUtil {
     public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.get().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }
        NetworkInfo networkinfo = manager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isAvailable();
    }
}
