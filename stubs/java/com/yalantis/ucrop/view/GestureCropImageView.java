// Stand-in for uCrop (not served): shows the picture and crops it to the overlay's aspect ratio
// (the largest centred rectangle at that ratio), saving the crop to the output Uri.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GestureCropImageView extends ImageView {
    /**
     * A fixed limit here; uCrop works out its maximum bitmap size from the screen and the GL
     * texture limit.
     */
    private static final int MAX_SIDE = 2048;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    OverlayView mOverlayView;
    private Bitmap mBitmap;
    private int mSampleSize = 1;
    private Uri mOutputUri;
    private Exception mLoadError;

    /**
     * The image takes no touch gestures here, while uCrop's view lets the user drag, scale and
     * rotate it before cropping.
     */
    public GestureCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * Decoding runs on the calling thread here; uCrop loads the image in the background.
     */
    public void setImageUri(Uri imageUri, Uri outputUri) {
        mOutputUri = outputUri;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(imageUri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            mSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / mSampleSize > MAX_SIDE) mSampleSize *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = mSampleSize;
            try (InputStream in = open(imageUri)) {
                mBitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (mBitmap == null) throw new IOException("cannot decode " + imageUri);
            mLoadError = null;
            setImageBitmap(mBitmap);
        } catch (Exception e) {
            Log.w("GestureCropImageView", "loading " + imageUri + " failed", e);
            mBitmap = null;
            mLoadError = e;
        }
    }

    public void cropAndSaveImage(final Bitmap.CompressFormat format, final int quality, final BitmapCropCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Bitmap bitmap = mBitmap;
        final Uri output = mOutputUri;
        final float ratio = mOverlayView == null ? 0 : mOverlayView.getTargetAspectRatio();
        final int sample = mSampleSize;
        EXECUTOR.execute(() -> {
            try {
                if (bitmap == null) throw new IllegalStateException("no image", mLoadError);
                int w = bitmap.getWidth(), h = bitmap.getHeight();
                int cropW = w, cropH = h;
                if (ratio > 0) {
                    if ((float) w / h > ratio) cropW = Math.max(1, Math.round(h * ratio));
                    else cropH = Math.max(1, Math.round(w / ratio));
                }
                int x = (w - cropW) / 2, y = (h - cropH) / 2;
                Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, cropW, cropH);
                try (OutputStream out = openOutput(output)) {
                    if (!cropped.compress(format, quality, out)) throw new IOException("cannot compress");
                }
                final int fw = cropW, fh = cropH;
                main.post(() -> callback.onBitmapCropped(output, x * sample, y * sample, fw, fh));
            } catch (final Exception e) {
                main.post(() -> callback.onCropFailure(e));
            }
        });
    }

    private InputStream open(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        return getContext().getContentResolver().openInputStream(uri);
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            return new FileOutputStream(file);
        }
        return getContext().getContentResolver().openOutputStream(uri);
    }
}
