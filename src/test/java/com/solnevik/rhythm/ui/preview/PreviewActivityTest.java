/*
 * Robolectric tests for the photo preview built from a Lottie animation, plus static helpers that
 * the prefix-video test reuses. bean() assembles the TransBean the album screen would pass: a
 * template read from the stub templates.json, a copied json, a 3 s audio and generated
 * single-colour PNG photos. open() sends that bean through PreviewActivity.start and builds
 * whichever activity the resulting Intent names. Every controller built this way is kept in OPENED
 * and closed after each test, so no progress Timer outlives its test. Log lines, rendered pixels
 * and media player states then show whether the photos went into the animation and the audio
 * plays.
 */
package com.solnevik.rhythm.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieTask;
import com.google.gson.Gson;
import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.beans.TemplateBean;
import com.solnevik.rhythm.beans.TransBean;
import com.solnevik.rhythm.ui.edit.EditImagesActivity;
import com.solnevik.rhythm.ui.save.SaveVideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /**
     * This is the absolute path of the stub media folder, ending in a slash so that file names can
     * be appended directly.
     */
    public static final String MEDIA = new File("stubs/server/data/media").getAbsolutePath() + "/";

    /** A photo on the device: a PNG of one colour. */
    public static String png(String name, int color, int w, int h) throws Exception {
        // Fills an ARGB_8888 bitmap with one colour and writes it as a lossless PNG into the app
        // cache. Reusing a name overwrites the earlier file.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** The bean AlbumActivity hands on: the template, its downloaded json and audio, the chosen photos. */
    public static TransBean bean(int templateId, String json, int... colors) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Templates are looked up by position: templateId 1 reads element 0. This only works if
        // the stub file lists templates in Id order starting at 1.
        TemplateBean t = new Gson().fromJson(new FileReader("stubs/server/data/templates.json"), TemplateBean[].class)[templateId - 1];
        TransBean b = new TransBean();
        b.setTempBean(t);
        // The photo bounds are copied from the template's image max and min counts.
        b.setMax(t.getImgMaxNum());
        b.setMin(t.getImgMinNum());
        // The json always goes to the same t.json in the cache. A test can therefore break its
        // copy without touching the stub, and the next bean() call overwrites it.
        File j = new File(dir, "t.json");
        Files.copy(new File(MEDIA + json).toPath(), j.toPath(), StandardCopyOption.REPLACE_EXISTING);
        b.setJsonPath(j.getPath());
        b.setAudioPath(MEDIA + "tone_3s.m4a");
        // Registers a 3000 ms duration for the audio path, which the preview's 3 s seek bar and
        // 00:03 total depend on.
        TestEnv.mediaDuration(b.getAudioPath(), 3000);
        // The trailing slash lets file names be appended to the directory.
        b.setSaveTempVideoDir(dir.getPath() + "/");
        List<Object> photos = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            // Photo i is (60 + 10*i) x 40 px, so photo0 is 60 x 40 and photo1 is 70 x 40. The
            // photos differ in size as well as colour.
            photos.add(new PhotoBean(png("photo" + i + ".png", colors[i], 60 + 10 * i, 40), "Camera"));
        }
        b.setImagePaths(photos);
        return b;
    }

    /** The previews open() started; their progress Timers run on threads that outlive a test unless the screen is left. */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    /** Starts the preview the way AlbumActivity does, through PreviewActivity.start. */
    public static Activity open(TransBean bean) throws Exception {
        // The json is parsed before the screen adds its listeners, as on a fast device.
        LottieTask.EXECUTOR = Runnable::run;
        // A plain activity plays the album screen. Its shadow records the Intent that start()
        // fires.
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewActivity.Companion.start(album, bean);
        // The target class is read from the Intent rather than fixed. start() may pick
        // PreviewActivity or PreviewVideoPrefixActivity, and both are built the same way.
        Intent i = shadowOf(album).getNextStartedActivity();
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        // The controller is recorded so that closeAll() tears it down even when the test fails
        // midway.
        OPENED.add(c);
        return c.get();
    }

    /** Another screen covers the preview: it is paused and stopped, as Android does. */
    public static void cover(Activity preview) {
        // Finds the controller by identity, which only works for activities that open() built. The
        // activity is left paused and stopped but not destroyed.
        OPENED.stream().filter(c -> c.get() == preview).forEach(c -> c.pause().stop());
    }

    /** Leaves (pauses and destroys) every preview open() started, so none of their Timers posts into the next test. */
    public static void closeAll() {
        // close() takes each controller through pause and destroy. The list is then cleared,
        // because OPENED is static and shared across tests and both preview test classes.
        OPENED.forEach(ActivityController::close);
        OPENED.clear();
    }

    @After
    public void close() {
        // Runs after every test, passing or failing, so no Timer from this test posts into the
        // next.
        closeAll();
    }

    /** How often a preview took a parsed composition (it logs its image count then). */
    public static long compositionsTaken() {
        // Counts log lines under tag Rhythm that start with "images size". The tests expect
        // exactly 1, meaning the parsed composition was taken once.
        return ShadowLog.getLogsForTag("Rhythm").stream().filter(l -> l.msg.startsWith("images size")).count();
    }

    /** The colour in the middle of the animation's frame at that progress. */
    public static int colorAt(Drawable lottie, float progress) {
        ((com.airbnb.lottie.LottieDrawable) lottie).setProgress(progress);
        // The frame is drawn into a 240 x 240 bitmap and only its centre pixel (120, 120) is read.
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        lottie.draw(new Canvas(b));
        return b.getPixel(120, 120);
    }

    @Test
    public void playsPhotosInTheAnimationWithTheAudio() throws Exception {
        // Template 1 with the square json and two photos, red then green.
        PreviewActivity a = (PreviewActivity) open(bean(1, "square.json", Color.RED, Color.GREEN));
        ImageView lottie = a.findViewById(R.id.lottieView);
        // The drawable only appears once a composition has been set, so the test waits for it
        // first.
        TestEnv.waitFor(() -> lottie.getDrawable() != null, 10000);
        assertEquals(1, compositionsTaken());
        assertTrue(a.getMPlayer$main().isPlaying());
        SeekBar seek = a.findViewById(R.id.seekBar_audio);
        // The seek bar counts whole seconds: 3 s of audio gives a max of 3 and a total label of
        // 00:03.
        assertEquals(3, seek.getMax());
        assertEquals("00:03", ((TextView) a.findViewById(R.id.tv_total)).getText().toString());
        // Main looper time is advanced by 1.2 s. The bar moves on the Timer's own thread, so the
        // test then polls for progress 1 instead of asserting at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        TestEnv.waitFor(() -> seek.getProgress() == 1, 3000);
        assertEquals("00:02", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());

        // The play icon toggles: this click pauses the audio, and the click after the colour
        // checks resumes it.
        a.findViewById(R.id.iv_play).performClick();
        assertFalse(a.getMPlayer$main().isPlaying());
        // Three assets from two photos: img_0 and img_1 are the photos, img_2 cycles back to the first.
        assertEquals(Color.RED, colorAt(lottie.getDrawable(), 0f));
        assertEquals(Color.GREEN, colorAt(lottie.getDrawable(), 0.6f));
        assertEquals(Color.RED, colorAt(lottie.getDrawable(), 1f));
        a.findViewById(R.id.iv_play).performClick();
        assertTrue(a.getMPlayer$main().isPlaying());

        // Amend starts the edit screen for a result, and that recorded Intent is reused to deliver
        // the result.
        a.findViewById(R.id.tv_amend).performClick();
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EditImagesActivity.class.getName(), edit.getComponent().getClassName());
        // The edited photos rebuild the animation; the earlier audio player is released.
        MediaPlayer first = a.getMPlayer$main();
        // A single blue photo comes back. Taking the result rebuilds the animation and releases
        // the earlier player, whose shadow then reports END.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("args", bean(1, "square.json", Color.BLUE)));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // Save hands on to SaveVideoActivity.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(SaveVideoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Back does not leave at once. A dialog asks first, and only its gray button finishes the
        // activity.
        a.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(a.isFinishing());
        ask.findViewById(R.id.btn_gray).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void brokenJsonDisablesTheButtons() throws Exception {
        // The bean is built first, then its copied json is cut off mid-object so that parsing
        // fails.
        TransBean b = bean(1, "square.json", Color.RED);
        Files.write(new File(b.getJsonPath()).toPath(), "{\"v\":".getBytes());
        Activity a = open(b);
        TestEnv.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(a.getString(R.string.rt_lottie_json_error), ShadowToast.getTextOfLatestToast());
        // The failure is toasted exactly once. Save, amend and play are all disabled, so nothing
        // can act without a composition.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(a.findViewById(R.id.btn_save).isEnabled());
        assertFalse(a.findViewById(R.id.tv_amend).isEnabled());
        assertFalse(a.findViewById(R.id.iv_play).isEnabled());
    }
}
