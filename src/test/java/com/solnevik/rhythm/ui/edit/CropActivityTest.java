/*
 * Robolectric test of the crop screen between the edit screen and the cropped file. It opens a
 * preview through PreviewActivityTest and the edit screen through EditImagesActivityTest.openEdit.
 * Tapping the first thumbnail gives the crop intent, and the crop screen is built from it. The
 * crop is confirmed, its result is handed back to the edit screen, and the edited bean is read
 * from Play. close() runs after each test and closes what PreviewActivityTest opened.
 */
package com.solnevik.rhythm.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.solnevik.rhythm.R;
import com.solnevik.rhythm.TestEnv;
import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.beans.TransBean;
import com.solnevik.rhythm.ui.preview.PreviewActivityTest;
import com.solnevik.rhythm.utils.DownloadUtils;
import com.yalantis.ucrop.view.UCropView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    @After
    public void close() {
        PreviewActivityTest.closeAll();
    }

    @Test
    public void cropsAtTheAssetAspectAndTheEditScreenTakesIt() throws Exception {
        // Instagram tall template: 240x426 assets; the first photo is 60x40.
        Activity preview = PreviewActivityTest.open(PreviewActivityTest.bean(4, "tall.json", Color.RED, Color.GREEN));
        ActivityController<EditImagesActivity> c = EditImagesActivityTest.openEdit(preview);
        EditImagesActivity edit = c.get();
        EditImagesActivityTest.thumb(edit, 0).performClick();
        Intent start = shadowOf(edit).getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, start).setup().get();
        UCropView view = crop.findViewById(R.id.uCropView);
        // The image view keeps the photo at its own 60x40 size; only the overlay carries the
        // template's aspect.
        Drawable picture = view.getCropImageView().getDrawable();
        assertEquals(60, picture.getIntrinsicWidth());
        assertEquals(40, picture.getIntrinsicHeight());
        // The target aspect is asset width over height, 240/426, about 0.563.
        assertEquals(240f / 426, view.getOverlayView().getTargetAspectRatio(), 1e-6);

        crop.findViewById(R.id.toolbar_rightBtn).performClick();
        // The crop result is written asynchronously, so the test polls for the finish for up to 5
        // s.
        TestEnv.waitFor(crop::isFinishing, 5000);
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String out = result.getStringExtra(CropActivity.OUTPUT_PATH);
        // The output is named from the position: cache dir + "0-crop.png" for position 0.
        assertEquals(DownloadUtils.getCacheDir() + "0-crop.png", out);
        assertEquals(0, result.getIntExtra(CropActivity.POSITION, -1));
        Bitmap cropped = BitmapFactory.decodeFile(out);
        assertEquals(40, cropped.getHeight());
        // The crop keeps the full 40 px height, so the width is about 40 × 0.563 ≈ 22.5 px; the
        // 0.03 tolerance absorbs rounding to whole pixels.
        assertEquals(240f / 426, cropped.getWidth() / 40f, 0.03);

        // The result goes back with the same intent the edit screen started, so it matches its
        // request.
        shadowOf(edit).receiveResult(start, Activity.RESULT_OK, result);
        edit.findViewById(R.id.iv_play).performClick();
        TransBean edited = (TransBean) shadowOf(edit).getResultIntent().getSerializableExtra("args");
        // After Play, the first picture's crop path is the file the crop screen wrote.
        assertEquals(out, ((PhotoBean) edited.getImagePaths().get(0)).getCropPath());
        // Destroying the controller ends the edit screen this test built.
        c.destroy();
    }
}
