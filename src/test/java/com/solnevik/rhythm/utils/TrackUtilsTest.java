/*
 * Drives MainActivity through Robolectric and checks that its page and click tracking reaches
 * three services. The Umeng and TalkingData stubs record their calls in static CALLS lists, while
 * the real Firebase SDK is judged only by what it logs.
 */
package com.solnevik.rhythm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.ui.main.MainActivity;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackUtilsTest {
    /** Page start/end from BaseActivity and the app's events reach Umeng, TalkingData and (real) Firebase. */
    @Test
    public void pagesAndEventsReachEveryAnalyticsService() throws Exception {
        TestEnv.server();
        // The lists are static and outlive a test, so they start empty here; containsAll below
        // ignores extra entries and their order.
        MobclickAgent.CALLS.clear();
        TCAgent.CALLS.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        c.get().findViewById(R.id.iv_feedback).performClick();
        // The second tab is nested: the indicator, its first child, that view's first child, then
        // position 1. Clicking it should log sort.C with label 2.
        ViewGroup navigator = (ViewGroup) ((ViewGroup) c.get().findViewById(R.id.indicator)).getChildAt(0);
        ((ViewGroup) navigator.getChildAt(0)).getChildAt(1).performClick(); // the second tab
        // Pausing adds the onPause and onPageEnd entries; setup() already gave the resume and
        // page-start ones.
        c.pause().stop();
        assertTrue(MobclickAgent.CALLS.toString(), MobclickAgent.CALLS.containsAll(Arrays.asList(
                "onResume MainActivity", "onEvent Feedback.C", "onEvent sort.C 2", "onPause MainActivity")));
        assertTrue(TCAgent.CALLS.toString(), TCAgent.CALLS.containsAll(Arrays.asList(
                "onPageStart MainActivity", "onEvent Feedback.C", "onEvent sort.C 2", "onPageEnd MainActivity")));
        // Firebase takes the events in order on its worker; a probe with a name it refuses marks when they are checked.
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).logEvent("probe.", null);
        TestEnv.waitFor(() -> firebaseErrors().stream().anyMatch(m -> m.endsWith("probe.")), 20000);
        // Only one "Event will not be logged" message is allowed, the probe's, so none of the
        // app's own events was refused.
        assertEquals(1, firebaseErrors().stream().filter(m -> m.contains("Event will not be logged")).count());
    }

    private static List<String> firebaseErrors() {
        return ShadowLog.getLogsForTag("FA").stream().map(i -> i.msg).collect(Collectors.toList());
    }
}
