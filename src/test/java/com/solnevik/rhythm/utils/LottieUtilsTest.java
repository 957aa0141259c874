/*
 * Tests the LottieUtils companion helpers: an asset name such as img_1.png picks a photo by its
 * number, and a photo's crop file wins over its original. The picture is centre-cropped to the
 * size asked for, with null rather than a crash when nothing decodes.
 */
package com.solnevik.rhythm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solnevik.rhythm.beans.PhotoBean;
import com.solnevik.rhythm.ui.preview.PreviewActivityTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LottieUtilsTest {
    /**
     * Kotlin exposes the companion object to Java as this static field, and the helpers are called
     * on it.
     */
    private static final LottieUtils.Companion U = LottieUtils.Companion;

    @Test
    public void imageIndexComesFromTheAssetFileName() {
        // As the two cases show, the digits after "img_" give the index whatever the extension.
        assertEquals(0, U.getImageIndex("img_0.png"));
        assertEquals(12, U.getImageIndex("img_12.jpg"));
    }

    @Test
    public void scaleBitmapCropsTheCentreToTheTargetSize() {
        // 40x20: red quarter, green half, blue quarter; a 10x10 target keeps only the green middle.
        Bitmap from = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        from.eraseColor(Color.RED);
        for (int x = 10; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                from.setPixel(x, y, x < 30 ? Color.GREEN : Color.BLUE);
            }
        }
        // Filling 10x10 from 40x20 means either scaling by 0.5 to 20x10 and keeping columns 5 to
        // 14 (source 10 to 29), or cutting columns 15 to 24 unscaled. Either way every kept pixel
        // is green, so both corners must be green.
        Bitmap to = U.scaleBitmap(from, 10f, 10f);
        assertEquals(10, to.getWidth());
        assertEquals(10, to.getHeight());
        assertEquals(Color.GREEN, to.getPixel(0, 0));
        assertEquals(Color.GREEN, to.getPixel(9, 9));
    }

    @Test
    public void getBitmapTakesTheCropWhenThereIsOne() throws Exception {
        PhotoBean first = new PhotoBean(PreviewActivityTest.png("a.png", Color.RED, 30, 20), "b");
        PhotoBean second = new PhotoBean(PreviewActivityTest.png("b.png", Color.GREEN, 20, 30), "b");
        List<Object> photos = new ArrayList<>(Arrays.asList(first, second));
        // img_1.png picks the second photo; its 20x30 source comes back at the requested 16x24,
        // and (8, 12) is the centre of that.
        Bitmap b = U.getBitmap("img_1.png", photos, 16, 24);
        assertEquals(16, b.getWidth());
        assertEquals(24, b.getHeight());
        assertEquals(Color.GREEN, b.getPixel(8, 12));
        second.setCropPath(PreviewActivityTest.png("c.png", Color.BLUE, 10, 10));
        assertEquals(Color.BLUE, U.getBitmap("img_1.png", photos, 16, 24).getPixel(8, 12));
        assertEquals(Color.RED, U.getBitmap("img_0.png", photos, 16, 24).getPixel(8, 12));
    }

    /** A photo gone from the device, or image data that can't be decoded, gives no bitmap instead of a crash. */
    @Test
    public void getBitmapGivesNothingForAMissingPhotoOrBadData() {
        // Index 0 matches the only photo, so the null comes from the missing file, not from a
        // missing list entry.
        assertNull(U.getBitmap("img_0.png", new ArrayList<>(List.of(new PhotoBean("/no/such.png", "b"))), 16, 24));
        assertNull(U.getBitmap("data:image/png;base64,AAAA", new ArrayList<>(), 16, 24));
    }
}
