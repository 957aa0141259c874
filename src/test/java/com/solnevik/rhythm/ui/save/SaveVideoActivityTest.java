/*
 * Robolectric tests for the screen that renders a template into an mp4 and then opens the share
 * screen. Each test builds the TransBean the preview would pass: a template, a copied json, a 3 s
 * audio, three cover PNGs and an optional prefix video. It starts SaveVideoActivity with that bean
 * and waits for the activity to finish on its own. The output is then inspected with the ffprobe
 * and ffmpeg command-line tools, which must be on the path: stream sizes, durations, frame count
 * and the first frame's colour. Cases that cannot be rendered must end the screen with the error
 * toast.
 */
package com.solnevik.rhythm.ui.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.beans.TemplateBean;
import com.solnevik.rhythm.beans.TransBean;
import com.solnevik.rhythm.ui.share.ForeignShareActivity;
import com.solnevik.rhythm.utils.DownloadUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveVideoActivityTest {
    /**
     * This path is relative to the working directory of the test run.
     */
    private static final String MEDIA = "stubs/server/data/media/";

    private static TemplateBean square() {
        // Template 1 has no prefix video (last argument null). Its 240, 240 size arguments match
        // the 240 x 240 stream the test expects.
        return new TemplateBean(1, "Sunny Square", "media/cover_1.png", "1.1.1", "usa", "media/tpl_square.mp4",
                "media/tone_3s.m4a", "media/square.json", 3f, 3, 1, 1, 0, "2020-06-01 10:00:00", 240, 240, "Sine A4", "Tiktok", null);
    }

    @Test
    public void encodesEveryFrameWithAudioThenOpensShare() throws Exception {
        // With no prefix video, every frame of the output is drawn from the animation.
        String out = save(square(), "square.json", null);
        // frames 0..29 of the animation (10 fps, op 30), spread over the template's 3 s
        assertEquals("30", probe(out, "240", "240", 3.0)[4]);
        // the first frame shows the first photo (cover_1's pink), drawn into the animation
        byte[] rgb = firstPixel(out);
        // The 1 x 1 average of the first frame must be strongly red (above 180) and weak in green
        // (below 140).
        assertTrue((rgb[0] & 0xff) > 180 && (rgb[1] & 0xff) < 140);
    }

    @Test
    public void templateVideoComesFirst() throws Exception {
        // Template 2 adds a prefix video. The expected duration is 1 s of it plus the template's 3
        // s, and the 240 x 426 size matches its size arguments.
        String out = save(new TemplateBean(2, "Blue Hour", "media/cover_2.png", "1.1.1", "usa", "media/tpl_tall.mp4",
                "media/tone_3s.m4a", "media/tall.json", 3f, 3, 2, 2, 0, "2020-06-02 10:00:00", 240, 426, "Sine A4", "Tiktok",
                "media/prefix_tall.mp4"), "tall.json", new File(MEDIA + "prefix_tall.mp4").getAbsolutePath());
        probe(out, "240", "426", 1.0 + 3.0);
        // the first frame is the template video's blue one, not a drawn frame
        byte[] rgb = firstPixel(out);
        // High blue (above 150) and low red (below 110) tell the template video's frame apart from
        // a drawn photo.
        assertTrue((rgb[2] & 0xff) > 150 && (rgb[0] & 0xff) < 110);
    }

    /** Below 1x density the frame size is not divided by zero: the video is made. */
    @Test
    @Config(qualifiers = "ldpi")
    public void lowDensityScreenEncodes() throws Exception {
        // Only save() has to succeed here, and its own asserts check that the video was made and
        // handed to the share screen.
        save(square(), "square.json", null);
    }

    /** Without photos or audio, or with a broken json, the screen ends with an error instead of waiting on. */
    @Test
    public void whatCannotBeMadeEndsWithAnError() throws Exception {
        // Each case starts from a fresh bean. All three share the cache copy named square.json, so
        // the case that breaks it runs last.
        TransBean b = bean(square(), "square.json", null);
        b.setImagePaths(new ArrayList<>());
        endsWithError(b);
        b = bean(square(), "square.json", null);
        b.setAudioPath(null);
        endsWithError(b);
        b = bean(square(), "square.json", null);
        Files.write(new File(b.getJsonPath()).toPath(), "{\"v\":".getBytes());
        endsWithError(b);
    }

    /**
     * The activity has to finish on its own within 10 s, and the latest toast has to be the
     * generic video error.
     */
    private static void endsWithError(TransBean b) {
        SaveVideoActivity a = start(b);
        TestEnv.waitFor(a::isFinishing, 10_000);
        assertEquals(a.getString(R.string.rt_gen_video_error), ShadowToast.getTextOfLatestToast());
    }

    private static SaveVideoActivity start(TransBean bean) {
        Application app = RuntimeEnvironment.getApplication();
        // The bean travels under the "args" extra, the key the screens read.
        return Robolectric.buildActivity(SaveVideoActivity.class, new Intent(app, SaveVideoActivity.class).putExtra("args", bean)).setup().get();
    }

    /** The bean the preview hands on. */
    private static TransBean bean(TemplateBean template, String json, String prefix) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TransBean bean = new TransBean();
        bean.setTempBean(template);
        // The audio and photos are absolute paths to the stub files. The json is copied into the
        // cache, so a test can break the copy.
        bean.setAudioPath(new File(MEDIA + "tone_3s.m4a").getAbsolutePath());
        File jsonCopy = new File(app.getCacheDir(), json);
        Files.copy(new File(MEDIA + json).toPath(), jsonCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        bean.setJsonPath(jsonCopy.getPath());
        bean.setPrefixVideoPath(prefix);
        // The output folder comes from DownloadUtils for the template name, and save() checks that
        // the output lands inside it.
        bean.setSaveTempVideoDir(DownloadUtils.createSaveVideoDir(template.getName()));
        ArrayList<Object> photos = new ArrayList<>();
        // Always three photos, cover_1 to cover_3, whatever the template's photo counts are.
        for (int i = 1; i <= 3; i++) {
            photos.add(new PhotoBean(new File(MEDIA + "cover_" + i + ".png").getAbsolutePath(), "media"));
        }
        bean.setImagePaths(photos);
        return bean;
    }

    /** Starts the screen as the preview does and returns the video it hands to the share screen. */
    private String save(TemplateBean template, String json, String prefix) throws Exception {
        TransBean bean = bean(template, json, prefix);
        SaveVideoActivity a = start(bean);
        // Back during encoding must not leave the screen. It stays unfinished and the encoding
        // goes on.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Encoding may take long, so up to 60 s is allowed. When it ends, progress reads 100% and
        // the share screen is started with the output path.
        TestEnv.waitFor(a::isFinishing, 60_000);
        assertEquals("100%", ((TextView) a.findViewById(R.id.tv_saveProgress)).getText().toString());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ForeignShareActivity.class.getName(), next.getComponent().getClassName());
        String out = ((TransBean) next.getSerializableExtra("args")).getVideoOutPath();
        assertTrue(out.startsWith(bean.getSaveTempVideoDir()));
        return out;
    }

    /** The first frame's average colour (r, g, b), read by ffmpeg. */
    private static byte[] firstPixel(String path) throws Exception {
        // Scales the first video frame down to one pixel, which averages its colour, and writes
        // that pixel as 3 raw rgb24 bytes to stdout.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-vf", "scale=1:1", "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        // stdout is read to its end before waitFor, so the process never blocks on a full pipe.
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return rgb;
    }

    /** ffprobe's video line (type,w,h,duration,frames), checked for the size, duration (to a frame) and audio. */
    private static String[] probe(String path, String w, String h, double seconds) throws Exception {
        // -count_frames makes ffprobe decode the streams so that nb_read_frames is filled. csv=p=0
        // drops the section name, giving one comma-separated line per stream.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_type,width,height,duration,nb_read_frames", "-of", "csv=p=0", path).start();
        String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\n");
        assertEquals(0, p.waitFor());
        // The video stream is expected on the first line and audio on the second. The code reads
        // the audio duration from field 1, since no width or height is printed for it.
        String[] v = lines[0].split(",");
        String[] au = lines[1].split(",");
        assertEquals("video", v[0]);
        assertEquals(w + "x" + h, v[1] + "x" + v[2]);
        assertEquals("audio", au[0]);
        // Both durations must be within 0.1 s of the expected length, so audio and video end
        // together.
        assertEquals(seconds, Double.parseDouble(v[3]), 0.1);
        assertEquals(seconds, Double.parseDouble(au[1]), 0.1);
        // The video fields are returned so a caller can read the frame count at index 4.
        return v;
    }
}
