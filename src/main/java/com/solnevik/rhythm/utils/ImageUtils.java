/*
 * Turns a base64 image string, with a prefix before the first comma, into a Bitmap, and returns
 * null instead of throwing on bad input.
 */
package com.solnevik.rhythm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

public class ImageUtils {
    /**
     * 将base64字符串转换为bitmap
     *
     * @param string base64字符串
     * @return bitmap
     */
    public static Bitmap base64ToBitmap(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        Bitmap bitmap;
        try {
            byte[] bitmapArray;
            // Only the part after the first comma is decoded. Input with no comma throws here and
            // is caught, giving null.
            string = string.split(",")[1];
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
            // The result can still be null if the bytes are not an image format the decoder reads.
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

}
