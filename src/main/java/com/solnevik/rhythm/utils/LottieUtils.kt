/*
 * Supplies bitmaps for image assets by file name. Names starting with "data" are decoded as
 * base64. Any other name yields a number that indexes a list of PhotoBean, whose original or
 * cropped file is decoded. That bitmap is then centre-cropped and scaled to the requested size.
 * Also builds time-stamped video file names.
 */
package com.solnevik.rhythm.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import com.solnevik.rhythm.beans.PhotoBean

class LottieUtils {
    companion object {
        fun getImageIndex(id: String): Int {
            // Takes the text before the first dot, then the part after the first underscore:
            // "img_3.png" gives "img_3", then "3", then 3. A name with no underscore throws
            // IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
            val idn = id.split(".")[0].split("_")[1]
            return idn.toInt()
        }

        fun scaleBitmap(fromBitmap: Bitmap, toWidth: Float, toHeight: Float): Bitmap {
            val fromW = fromBitmap.width  //原始宽度
            val fromH = fromBitmap.height //原始高度
            val toW = toWidth.toInt()
            val toH = toHeight.toInt()
            LogUtils.d("bitmap 原始宽高 ----> $fromW -- $fromH")
            LogUtils.d("bitmap To宽高 ----> $toWidth -- $toHeight")
            val target = Bitmap.createBitmap(toW, toH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(target)
            //要切割的区域
            val srcR = Rect()
            val dstR = Rect(0, 0, toW, toH)

            //切割原始图的中间区域
            val fromWidth = fromW.toFloat()
            val fromHeight = fromH.toFloat()
            // The smaller ratio gives a source window with the target's aspect ratio that still
            // fits inside the source. For a 1000x500 source and a 200x200 target, the ratios are 5
            // and 2.5, so the scale is 2.5. The window is 500x500 with l=250 and t=0, which is the
            // centred square.
            val scale = Math.min(fromWidth / toWidth, fromHeight / toHeight)
            val newW = toWidth * scale
            val newH = toHeight * scale
            val l: Int = ((fromWidth - newW) / 2f).toInt()
            val t: Int = ((fromHeight - newH) / 2f).toInt()
            val newW2 = newW.toInt()
            val newH2 = newH.toInt()
            srcR.set(l, t, l + newW2, t + newH2)
            LogUtils.d("newW -- newH----> $newW2 -- $newH2")
            LogUtils.d("scale ----> ${toWidth / toHeight}")
            LogUtils.d("--------------------------------------------------------")
            //将切割后的 源图像 通过画布 缩放 完全复制到 目标画布中
            //因为两种图片的高宽比可能不同
            canvas.drawBitmap(fromBitmap, srcR, dstR, null)

            return target
        }

        fun getBitmap(lottieFileName: String, imagePaths: MutableList<Any>, w: Int, h: Int): Bitmap? {
            var bitmap: Bitmap?
            if (lottieFileName.startsWith("data")) {
                bitmap = ImageUtils.base64ToBitmap(lottieFileName)
            } else {
                val index = getImageIndex(lottieFileName)
                // The index must lie within imagePaths, and that element must be a PhotoBean, or
                // this line throws.
                val photoBean = imagePaths[index] as PhotoBean
                if (!photoBean.isCroped()) {
                    bitmap = BitmapFactory.decodeFile(photoBean.path)
                    // If decodeFile cannot read the file it yields null, the scaling is skipped
                    // and the method returns null.
                    bitmap = bitmap?.let { scaleBitmap(it, w.toFloat(), h.toFloat()) }
                } else {
                    bitmap = BitmapFactory.decodeFile(photoBean.cropPath)
                    bitmap = bitmap?.let { scaleBitmap(it, w.toFloat(), h.toFloat()) }
                }
            }
            return bitmap
        }

        fun createVideoName(): String {
            val time = System.currentTimeMillis()
            return "$time.mp4"
        }
    }
}
