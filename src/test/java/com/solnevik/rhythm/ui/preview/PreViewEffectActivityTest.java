/*
 * Robolectric tests for the template preview screen. Each test fetches a template from the stub
 * server, waits until the video cache proxy serves its video as a local file, then starts
 * PreViewEffectActivity through its companion start() and drives the new activity. The tests check
 * the video frame size, tap-to-pause playback and the apply button's background. They also check
 * what tapping that button leads to: downloads that open AlbumActivity, a preview-only dialog
 * offering a feedback mail, or a toast when the template has no json. template() must come before
 * open(), because open() needs the template's video URL to wait on the cache.
 */
package com.solnevik.rhythm.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solnevik.lib_ijkplayer.IjkVideoView;
import com.solnevik.rhythm.App;
import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.BaseListBean;
import com.solnevik.rhythm.beans.TemplateBean;
import com.solnevik.rhythm.beans.TransBean;
import com.solnevik.rhythm.net.Rest;
import com.solnevik.rhythm.ui.album.AlbumActivity;
import com.solnevik.rhythm.utils.DensityUtils;
import com.solnevik.rhythm.widgets.dialog.LoadingDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreViewEffectActivityTest {
    /** The template with this Id as the server lists it for the tab (type, isTest). */
    private static TemplateBean template(String type, int isTest, long id) throws Exception {
        // The stub server is started before the API call. The query asks for the "usa" region with
        // the given tab type and test flag.
        TestEnv.server();
        LiveData<BaseListBean<TemplateBean>> call = Rest.INSTANCE.getApi().getTemplate("usa", type, isTest);
        // An empty forever observer keeps the LiveData active so its value can arrive. The
        // observer is never removed.
        call.observeForever(b -> { });
        // The response comes back asynchronously, so the test polls for a non-null value, allowing
        // up to 10 s.
        TestEnv.waitFor(() -> call.getValue() != null, 10000);
        // This is a linear search by Id, and the first match wins. It relies on the server listing
        // the template under this tab.
        for (TemplateBean t : call.getValue().getData()) {
            if (t.getId() == id) return t;
        }
        // An Id missing from the tab's list fails the test here instead of passing null to open().
        throw new AssertionError("no template " + id);
    }

    /** Opens the preview as a card's play icon does, once the video cache holds the template video. */
    private static ActivityController<PreViewEffectActivity> open(TemplateBean t) {
        // The preview plays through this cache proxy. open() therefore waits until getProxyUrl
        // returns a file: URL, so the whole video is held locally. It then registers a 3000 ms
        // duration for that local path.
        HttpProxyCacheServer proxy = App.Companion.getVideoCacheProxy();
        TestEnv.waitFor(() -> proxy.getProxyUrl(t.getVideoUrl()).startsWith("file:"), 10000);
        TestEnv.mediaDuration(proxy.getProxyUrl(t.getVideoUrl()), 3000);
        // A plain host activity plays the caller. Its shadow captures the Intent that start()
        // fires, and that Intent then builds the preview, which setup() takes through create,
        // start and resume.
        Activity main = Robolectric.setupActivity(Activity.class);
        PreViewEffectActivity.Companion.start(main, t);
        return Robolectric.buildActivity(PreViewEffectActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * The expected sizes are converted from dp with the activity's own density, so the check holds
     * under any configured screen density.
     */
    private static void assertFrame(Activity a, float wDp, float hDp) {
        ViewGroup.LayoutParams lp = a.findViewById(R.id.videoWrap).getLayoutParams();
        assertEquals(DensityUtils.INSTANCE.dp2px(a, wDp), lp.width);
        assertEquals(DensityUtils.INSTANCE.dp2px(a, hDp), lp.height);
    }

    @Test
    public void playsTemplateThenDownloadsForAlbum() throws Exception {
        // Template 2 on the Tiktok tab, with the test flag 0, can be applied. Its json, audio and
        // prefix video are downloaded when the button is tapped.
        TemplateBean t = template("Tiktok", 0, 2);
        // Applying the effect writes downloaded files, so storage access and downloads are
        // prepared before the screen opens.
        TestEnv.grantStorage();
        TestEnv.downloads();
        ActivityController<PreViewEffectActivity> c = open(t);
        PreViewEffectActivity a = c.get();
        // The expected frame for this template is 252 x 449 dp. Compare the 336 x 336 dp frame of
        // the preview-only template below.
        assertFrame(a, 252, 449);
        TestEnv.waitFor(() -> a.<ImageView>findViewById(R.id.iv_cover).getDrawable() != null, 10000);
        ViewGroup wrap = a.findViewById(R.id.videoWrap);
        // The player is taken as the frame's last child, so it has to be added on top of the cover
        // image.
        IjkVideoView video = (IjkVideoView) wrap.getChildAt(wrap.getChildCount() - 1);
        TestEnv.waitFor(video::isPlaying, 5000);
        // While the video plays, the play icon is hidden. A click on the frame pauses and shows
        // the icon, and a second click resumes.
        assertEquals(View.GONE, a.findViewById(R.id.iv_play).getVisibility());
        wrap.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_play).getVisibility());
        wrap.performClick();
        assertTrue(video.isPlaying());

        // A yellow background marks a template that can be applied. The preview-only template in
        // the next test gets gray.
        assertEquals(R.drawable.sp_btn_yellow, shadowOf(a.findViewById(R.id.btn_applyEffect).getBackground()).getCreatedFromResId());
        a.findViewById(R.id.btn_applyEffect).performClick();
        // The album screen being started marks the end of all downloads, so the loading dialog
        // shown meanwhile must already be dismissed.
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertFalse(loading.isShowing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());
        // The TransBean handed on carries the photo bounds 2 to 3 and the three downloaded files.
        // Each file is compared by byte size with its source on the stub server.
        TransBean bean = (TransBean) next.getSerializableExtra("args");
        assertEquals(2, bean.getMin());
        assertEquals(3, bean.getMax());
        assertEquals(Files.size(Paths.get("stubs/server/data/media/tall.json")), new File(bean.getJsonPath()).length());
        assertEquals(Files.size(Paths.get("stubs/server/data/media/tone_3s.m4a")), new File(bean.getAudioPath()).length());
        assertEquals(Files.size(Paths.get("stubs/server/data/media/prefix_tall.mp4")), new File(bean.getPrefixVideoPath()).length());
        // Tearing the screen down through pause, stop and destroy releases the player, so
        // getMediaPlayer() returns null afterwards.
        c.pause().stop().destroy();
        assertNull(video.getMediaPlayer());
    }

    @Test
    public void previewOnlyTemplateOffersFeedback() throws Exception {
        // Template 5 from the STAY_TUNED tab, with the test flag set, is preview-only: it gets a
        // square frame and a gray button.
        PreViewEffectActivity a = open(template("STAY_TUNED", 1, 5)).get();
        assertFrame(a, 336, 336);
        assertEquals(R.drawable.sp_btn_gray, shadowOf(a.findViewById(R.id.btn_applyEffect).getBackground()).getCreatedFromResId());
        // Tapping the gray button opens a message dialog instead of downloading. Its yellow button
        // then starts an ACTION_SENDTO intent.
        a.findViewById(R.id.btn_applyEffect).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.rt_video_is_preview), ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
        d.findViewById(R.id.btn_yellow).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void templateWithoutJsonToasts() throws Exception {
        Gson gson = new Gson();
        // The template goes through Gson as a JsonObject, so that only the JsonUrl field is
        // removed and every other field stays as the server sent it.
        JsonObject json = gson.toJsonTree(template("Tiktok", 0, 1)).getAsJsonObject();
        json.remove("JsonUrl");
        TestEnv.grantStorage();
        PreViewEffectActivity a = open(gson.fromJson(json, TemplateBean.class)).get();
        // Without a json URL, the apply click only toasts and starts no activity.
        a.findViewById(R.id.btn_applyEffect).performClick();
        assertEquals(a.getString(R.string.rt_miss_temp_json), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
