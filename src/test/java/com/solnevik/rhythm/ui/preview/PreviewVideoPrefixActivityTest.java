/*
 * Robolectric test for the preview used when a template has a prefix video. The video plays first,
 * then the Lottie animation with its audio, and a tap on play after the end starts again from the
 * video. The test reuses PreviewActivityTest's bean() and open(), and closes through the same
 * shared OPENED list after each test. Main-looper time is advanced in steps to walk through the
 * video, the animation and the end, and an edit result is delivered last.
 */
package com.solnevik.rhythm.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.beans.TransBean;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PreviewVideoPrefixActivityTest {
    @After
    public void close() {
        // Closes every screen open() recorded, so their progress Timers stop before the next test.
        PreviewActivityTest.closeAll();
    }

    @Test
    public void videoFirstThenAnimationWithAudioThenReplay() throws Exception {
        // Template 2 with the tall json and three photos. The prefix video is then given a 2000 ms
        // duration in the media shadow.
        TransBean b = PreviewActivityTest.bean(2, "tall.json", Color.RED, Color.GREEN, Color.BLUE);
        b.setPrefixVideoPath(PreviewActivityTest.MEDIA + "prefix_tall.mp4");
        TestEnv.mediaDuration(b.getPrefixVideoPath(), 2000);
        PreviewVideoPrefixActivity a = (PreviewVideoPrefixActivity) PreviewActivityTest.open(b);
        TextView total = a.findViewById(R.id.tv_total);
        SeekBar seek = a.findViewById(R.id.seekBar_audio);
        // 2 s of video + the template's 3 s.
        TestEnv.waitFor(() -> "00:05".equals(total.getText().toString()), 10000);
        // Both the total label and the bar max count whole seconds across video plus audio.
        assertEquals(5, seek.getMax());
        // The composition is taken once, even though the video plays before the animation is
        // shown.
        assertEquals(1, PreviewActivityTest.compositionsTaken());
        // During the video, the audio player is not yet playing.
        assertTrue(a.isVideoPlaying$main());
        assertFalse(a.isAudioPlaying$main());
        // Amend hands each photo with its asset's size (the crop frame), also when none was added.
        a.findViewById(R.id.tv_amend).performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        TransBean amend = (TransBean) edit.getSerializableExtra("args");
        // The first photo carries an asset height of 426, the height the test expects for the crop
        // frame.
        assertEquals(426, ((PhotoBean) amend.getImagePaths().get(0)).getAssetHeight());
        // From here frames come with the clock, as on a device, instead of advancing it.
        ShadowChoreographer.setPaused(true);

        // 2.1 s passes the end of the 2 s video. The video has stopped, the audio plays, and the
        // animation, the container's second child, is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(a.isVideoPlaying$main());
        assertTrue(a.isAudioPlaying$main());
        View animation = a.<ViewGroup>findViewById(R.id.effect_container).getChildAt(1);
        assertEquals(View.VISIBLE, animation.getVisibility());
        // After 1.2 s more the bar is expected at 3. It moves from the Timer thread, so the test
        // polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        TestEnv.waitFor(() -> seek.getProgress() == 3, 3000);
        assertEquals("00:04", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());

        // Another 2 s passes the 5 s end, and the progress label resets to 00:00. Play then
        // replays from the video and hides the animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:00", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());
        a.findViewById(R.id.iv_play).performClick();
        assertTrue(a.isVideoPlaying$main());
        assertEquals(View.GONE, animation.getVisibility());
        // The replayed animation gets a new audio player; the earlier one is released.
        MediaPlayer first = a.getMAudioPlayer$main();
        // After 2.1 s the replayed video has ended, so the animation starts with a new audio
        // player. The first player is released and reports END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Two photos come back from editing: the third slot pads with a copy of the first, so editing one leaves the other.
        TransBean two = PreviewActivityTest.bean(2, "tall.json", Color.RED, Color.GREEN);
        // The bean passed back is changed in place by the result handling, which is why the test
        // inspects two afterwards.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("args", two));
        assertEquals(3, two.getImagePaths().size());
        assertNotSame(two.getImagePaths().get(0), two.getImagePaths().get(2));
    }
}
