/*
 * Robolectric tests of the edit screen that the preview's Amend opens: a strip of thumbnails, a
 * pager of large pictures, and the replace, crop, save and play actions. openEdit waits for the
 * preview's animation, clicks Amend, checks the request code and builds the edit screen from that
 * intent. thumb and replaceIcon read the strip, and CropActivityTest reuses all three helpers. The
 * test hands results back through the shadows, as the system would, and then returns the edited
 * bean to the preview. close() runs after each test and closes what PreviewActivityTest opened.
 */
package com.solnevik.rhythm.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.beans.TransBean;
import com.solnevik.rhythm.ui.choice.ChoicePicActivity;
import com.solnevik.rhythm.ui.preview.PreviewActivityTest;
import com.solnevik.rhythm.ui.save.SaveVideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditImagesActivityTest {
    @After
    public void close() {
        PreviewActivityTest.closeAll();
    }

    /** The edit screen as the preview's Amend opens it, once the preview has filled the photos to the assets. */
    static ActivityController<EditImagesActivity> openEdit(Activity preview) {
        ImageView lottie = preview.findViewById(R.id.lottieView);
        // The test polls up to 10 s for the animation's drawable before clicking Amend.
        TestEnv.waitFor(() -> lottie.getDrawable() != null, 10000);
        preview.findViewById(R.id.tv_amend).performClick();
        ShadowActivity.IntentForResult amend = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(EditImagesActivity.REQ_CODE, amend.requestCode);
        PreviewActivityTest.cover(preview);
        // Only setup() is run, and the controller is returned so the test can destroy the screen.
        return Robolectric.buildActivity(EditImagesActivity.class, amend.intent).setup();
    }

    static View thumb(Activity edit, int position) {
        RecyclerView rv = edit.findViewById(R.id.rv_showPics);
        // This gives null when the position is not laid out.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static int replaceIcon(Activity edit, int position) {
        // The replace icon marks the selected thumbnail: VISIBLE on the selected one and GONE on
        // the others, as the asserts check.
        return thumb(edit, position).findViewById(R.id.iv_replace).getVisibility();
    }

    @Test
    public void picturesAreReplacedAndCroppedAndTheEditedBeanGoesBack() throws Exception {
        Activity preview = PreviewActivityTest.open(PreviewActivityTest.bean(1, "square.json", Color.RED, Color.GREEN));
        ActivityController<EditImagesActivity> c = openEdit(preview);
        EditImagesActivity edit = c.get();
        RecyclerView pager = edit.findViewById(R.id.rv_changePic);
        // The three pictures of the square template give three pages.
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, replaceIcon(edit, 0));

        // A thumbnail moves the pager; a swipe of the pager moves the selected thumbnail.
        thumb(edit, 1).performClick();
        // Scrolling the pager is animated, so the test polls until page 1 is fully visible.
        TestEnv.waitFor(() -> ((LinearLayoutManager) pager.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 1, 3000);
        assertEquals(View.VISIBLE, replaceIcon(edit, 1));
        assertEquals(View.GONE, replaceIcon(edit, 0));
        pager.smoothScrollToPosition(2);
        // mSelectedPosition is kept on the companion object, and the swipe alone moves it to 2.
        TestEnv.waitFor(() -> EditImagesActivity.Companion.getMSelectedPosition() == 2, 3000);
        assertEquals(View.VISIBLE, replaceIcon(edit, 2));

        // The big picture asks for a replacement, then the selected thumbnail crops the new picture.
        pager.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_changePic).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ChoicePicActivity.class.getName(), choose.intent.getComponent().getClassName());
        String blue = PreviewActivityTest.png("blue.png", Color.BLUE, 50, 50);
        // The chooser's result is fed back as a PhotoBean holding a 50x50 blue picture.
        shadowOf(edit).receiveResult(choose.intent, Activity.RESULT_OK,
                new Intent().putExtra(ChoicePicActivity.DATA, new PhotoBean(blue, "Camera")));
        TestEnv.waitFor(() -> true, 0);
        // Tapping the thumbnail that is already selected opens the crop screen for the new picture
        // instead of just selecting it.
        thumb(edit, 2).performClick();
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(blue, crop.getStringExtra(CropActivity.INPUT_PATH));
        assertEquals(2, crop.getIntExtra(CropActivity.POSITION, -1));
        // assetHeight is the square template's asset height, 240.
        assertEquals(240, crop.getIntExtra("assetHeight", 0));
        String yellow = PreviewActivityTest.png("2-crop.png", Color.YELLOW, 50, 50);
        // A 50x50 yellow PNG is returned as the crop output for position 2.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(CropActivity.OUTPUT_PATH, yellow).putExtra(CropActivity.POSITION, 2));

        edit.findViewById(R.id.toolbar_rightBtn).performClick();
        // The right toolbar button opens the save screen.
        assertEquals(SaveVideoActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        // Play hands the edited bean back and the preview rebuilds the animation with it.
        edit.findViewById(R.id.iv_play).performClick();
        // Play sets the result and hands back the edited bean under "args".
        Intent back = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        TransBean edited = (TransBean) back.getSerializableExtra("args");
        assertEquals(blue, ((PhotoBean) edited.getImagePaths().get(2)).getPath());
        // Position 2 now holds the blue picture as its path and the yellow file as its crop path.
        assertEquals(yellow, ((PhotoBean) edited.getImagePaths().get(2)).getCropPath());
        ImageView lottie = preview.findViewById(R.id.lottieView);
        Drawable before = lottie.getDrawable();
        // The preview receives the result with the intent of the edit screen it started.
        shadowOf(preview).receiveResult(edit.getIntent(), Activity.RESULT_OK, back);
        // The check compares identity, so the test waits until the preview has set a new drawable.
        TestEnv.waitFor(() -> lottie.getDrawable() != before, 10000);
        // colorAt with 1f reads yellow, so the rebuilt animation uses the cropped picture rather
        // than the blue source.
        assertEquals(Color.YELLOW, PreviewActivityTest.colorAt(lottie.getDrawable(), 1f));
        c.destroy();
    }
}
