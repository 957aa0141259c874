/*
 * Robolectric tests of the chooser screen, which returns one photo to its caller, using the
 * gallery from AlbumActivityTest. The first test launches it through its start method to check the
 * request code, switches to another album from the popup list, and taps a photo; the photo and its
 * album then come back as the result under DATA. The second test builds the screen with no intent,
 * to check that a photo without an album name is still listed.
 */
package com.solnevik.rhythm.ui.choice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.ui.album.AlbumActivityTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChoicePicActivityTest {
    @Test
    public void tapReturnsThatPhoto() throws Exception {
        // The paths come back newest first as [photo2, photo1, photo0]; photo2 and photo0 are in
        // Camera, photo1 is in Screenshots.
        List<String> paths = AlbumActivityTest.photos(3);
        TestEnv.grantStorage();
        Activity caller = Robolectric.setupActivity(Activity.class);
        ChoicePicActivity.Companion.start(caller);
        // start launches for a result, so the shadow keeps the intent together with its request
        // code.
        ShadowActivity.IntentForResult req = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(ChoicePicActivity.REQ_CODE, req.requestCode);
        ChoicePicActivity c = Robolectric.buildActivity(ChoicePicActivity.class, req.intent).setup().visible().get();
        RecyclerView rv = c.findViewById(R.id.rv_album);
        assertEquals(4, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // All three PNGs are listed under the default album; the GIF is left out.
        assertEquals(3, rv.getAdapter().getItemCount());
        c.findViewById(R.id.view_changeAlbum).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The album list lives in the latest popup window the application showed.
        RecyclerView buckets = shadowOf(c.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Only child views that are bound are read; three albums all fit.
        for (int i = 0; i < buckets.getChildCount(); i++) {
            names.add(((TextView) buckets.getChildAt(i).findViewById(R.id.tv_bucketName)).getText().toString());
        }
        assertEquals("All", names.get(0));
        // "All" must come first; the other albums may come in any order, so a set is compared.
        assertEquals(Set.of("All", "Camera", "Screenshots"), Set.copyOf(names));
        buckets.getChildAt(names.indexOf("Camera")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Camera holds photo2 and photo0, newest first.
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // idle() runs every pending task, so the finish and the result are set before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Position 1 in Camera is photo0, which is paths.get(2), and it returns with its album
        // name.
        assertEquals(new PhotoBean(paths.get(2), "Camera"), shadowOf(c).getResultIntent().getSerializableExtra(ChoicePicActivity.DATA));
    }

    @Test
    public void photoWithoutAlbumNameIsListed() throws Exception {
        AlbumActivityTest.photos(1);
        AlbumActivityTest.rootPhoto();
        TestEnv.grantStorage();
        ChoicePicActivity c = Robolectric.buildActivity(ChoicePicActivity.class).setup().get();
        assertEquals(2, c.<RecyclerView>findViewById(R.id.rv_album).getAdapter().getItemCount());
    }
}
