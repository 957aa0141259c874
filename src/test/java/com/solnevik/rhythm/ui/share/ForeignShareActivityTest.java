/*
 * Robolectric test for the share screen reached after a video is saved. It starts
 * ForeignShareActivity with a TransBean whose output video is a copy of the stub template video.
 * In one pass it checks four things: the video was recorded in MediaStore with its bytes copied,
 * taps on the frame toggle playback, sharing sends the file through the app's content provider,
 * and each return from the share sheet shows the support dialog. Finally back must go to
 * MainActivity. The steps run in order on one activity, so each depends on the state the previous
 * one left.
 */
package com.solnevik.rhythm.ui.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnevik.lib_ijkplayer.IjkVideoView;
import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.beans.TemplateBean;
import com.solnevik.rhythm.beans.TransBean;
import com.solnevik.rhythm.ui.main.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForeignShareActivityTest {
    private static final String MEDIA = "stubs/server/data/media/";

    @Test
    public void recordsPlaysSharesAndGoesHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file is named with the same millisecond value as the bean's createTime, so both the
        // gallery row's name and its date taken can be checked.
        File video = new File(app.getCacheDir(), "1600000000000.mp4");
        Files.copy(new File(MEDIA + "tpl_square.mp4").toPath(), video.toPath());
        // The media shadow reports 3000 ms for this path, and the gallery row is expected to carry
        // that duration.
        TestEnv.mediaDuration(video.getPath(), 3000);
        TransBean bean = new TransBean();
        bean.setTempBean(new TemplateBean(1, "Sunny Square", "media/cover_1.png", "1.1.1", "usa", "media/tpl_square.mp4",
                "media/tone_3s.m4a", "media/square.json", 3f, 3, 1, 1, 0, "2020-06-01 10:00:00", 240, 240, "Sine A4", "Tiktok", null));
        ArrayList<Object> photos = new ArrayList<>();
        photos.add(new PhotoBean(new File(MEDIA + "cover_1.png").getAbsolutePath(), "media"));
        bean.setImagePaths(photos);
        bean.setVideoOutPath(video.getPath());
        bean.setCreateTime(1600000000000L);

        // setup() runs create through resume, and by then the screen has already recorded the
        // video in the gallery.
        ActivityController<ForeignShareActivity> ac = Robolectric.buildActivity(ForeignShareActivity.class,
                new Intent(app, ForeignShareActivity.class).putExtra("args", bean)).setup();
        ForeignShareActivity a = ac.get();
        ShadowActivity sa = shadowOf(a);

        // recorded in the gallery, the file copied into it
        String[] cols = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
        // The test expects this video as the first row of the external video table.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(video.getName(), c.getString(1));
            assertEquals(1600000000000L, c.getLong(2));
            assertEquals(3000L, c.getLong(3));
            assertEquals(video.length(), c.getLong(4));
            // The row's Uri is rebuilt from its _ID so its stored bytes can be compared with the
            // source file. The comparison shows the content was copied into the row.
            Uri row = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            try (InputStream in = app.getContentResolver().openInputStream(row)) {
                assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
            }
        }

        ImageView cover = a.findViewById(R.id.iv_cover);
        // The cover loads asynchronously, so the test waits for it before trying playback.
        TestEnv.waitFor(() -> cover.getDrawable() != null, 10_000);

        // tap plays the looping video, tap again pauses, once more resumes
        ViewGroup wrap = a.findViewById(R.id.videoWrap);
        wrap.performClick();
        // 3.5 s of main-looper time lets the player prepare and start. The player is the frame's
        // last child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        IjkVideoView player = (IjkVideoView) wrap.getChildAt(wrap.getChildCount() - 1);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_play).getVisibility());
        wrap.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_play).getVisibility());
        wrap.performClick();
        assertTrue(player.isPlaying());

        // share sheet with the provider's uri, then the support dialog: store page or feedback mail
        a.findViewById(R.id.btn_share).performClick();
        ShadowActivity.IntentForResult share = sa.getNextStartedActivityForResult();
        // The share sheet is started for a result with request code 10000. The ACTION_SEND Intent
        // itself sits in the chooser's EXTRA_INTENT.
        assertEquals(10000, share.requestCode);
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri must use the app's videoShareProvider authority and open to the whole
        // file.
        assertEquals("content://com.solnevik.rhythm.videoShareProvider", uri.getScheme() + "://" + uri.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals(video.length(), in.readAllBytes().length);
        }
        // There are two returns from the share sheet, each answered with a different dialog
        // button. The started Intent's action and data must begin with the expected pair.
        String[] picked = {Intent.ACTION_VIEW + " market://details?id=com.solnevik.rhythm", Intent.ACTION_SENDTO + " mailto:"};
        int[] buttons = {R.id.btn_yellow, R.id.btn_gray};
        for (int i = 0; i < 2; i++) {
            sa.receiveResult(share.intent, Activity.RESULT_OK, null);
            // The dialog only appears after the main looper has run the posted work that follows
            // the result.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(buttons[i]).performClick();
            Intent next = sa.getNextStartedActivity();
            assertTrue(picked[i], (next.getAction() + " " + next.getDataString()).startsWith(picked[i]));
        }

        // Back starts MainActivity rather than returning to the save screen.
        a.onBackPressed();
        assertEquals(MainActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        // Destroying the screen releases the player, so getMediaPlayer() is null afterwards.
        ac.pause().stop().destroy();
        assertNull(player.getMediaPlayer());
    }
}
