/*
 * Robolectric tests that the splash screen hands over to MainActivity once its playback time has
 * run out on the main looper's fake clock. One test leaves it alone, and the other leaves and
 * resumes it part-way.
 */
package com.solnevik.rhythm.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.ui.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void splashPlaysThenOpensMain() throws Exception {
        TestEnv.server();
        TestEnv.mediaDuration(null, 1500);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // idleFor advances the fake clock and runs every task due by then; 1600 ms is 100 past the
        // 1500 given to TestEnv.mediaDuration, leaving room for the end of playback to be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }

    /** Left during the splash and come back to, the video goes on and ends in MainActivity. */
    @Test
    public void splashGoesOnAfterComingBack() throws Exception {
        TestEnv.server();
        TestEnv.mediaDuration(null, 1500);
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The whole background-and-return lifecycle, run 500 ms into the 1500.
        c.pause().stop().restart().start().resume();
        // 500 + 1100 makes 1600, but 1100 alone falls short of 1500, so the assertion holds only
        // if playback goes on where it stopped rather than from zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
