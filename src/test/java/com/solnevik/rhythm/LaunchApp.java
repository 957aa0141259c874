/*
 * A test with no assertions: it fails only on a timeout or a thrown exception, and its result is
 * the printed output.
 */
package com.solnevik.rhythm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevik.rhythm.ui.main.MainActivity;
import com.solnevik.rhythm.ui.splash.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (outside the default test run): `mvn -B test -Dtest=LaunchApp`. Starts the stub API server, points the app
 * at it, plays the splash, opens MainActivity as the splash asks, and prints its tabs and the first tab's templates.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Calling server() here also starts it and sets the API host before any activity builds
        // the Rest client.
        System.out.println("API server: " + TestEnv.server().baseUrl());
        TestEnv.grantStorage();
        // Any player fed a MediaDataSource now reports 1500 ms, which falls inside the 1600 ms the
        // main looper is advanced next.
        TestEnv.mediaDuration(null, 1500);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // The intent the splash started is reused, so MainActivity gets whatever extras the splash
        // put in it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits up to 20 seconds for the list to receive items over the network.
        TestEnv.waitFor(() -> list.getAdapter().getItemCount() > 0, 20000);
        List<String> tabs = new ArrayList<>();
        // Tab titles are read as every TextView under the indicator, in child order; tabs.get(0)
        // below fails if none are found.
        collectText(main.<MagicIndicator>findViewById(R.id.indicator), tabs);
        System.out.println("Tabs: " + tabs);
        System.out.println("Templates of " + tabs.get(0) + ":");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Holders are made and bound by hand so every item is printed, including those laid
            // out off screen or not at all.
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(h, i);
            System.out.println("  " + text(h.itemView, R.id.tv_music) + " | pictures " + text(h.itemView, R.id.tv_maxChoicePic)
                    + " | " + text(h.itemView, R.id.tv_audioTime));
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void collectText(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectText(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
