// Stand-in for uCrop (not served): draws the crop frame, the largest centred rectangle at the
// target aspect ratio (width / height), and dims what lies outside it.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class OverlayView extends View {
    private float mTargetAspectRatio;
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Path mPath = new Path();

    public OverlayView(Context context) {
        super(context);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        mDimPaint.setColor(0x8C000000);
    }

    public float getTargetAspectRatio() {
        return mTargetAspectRatio;
    }

    public void setTargetAspectRatio(float targetAspectRatio) {
        mTargetAspectRatio = targetAspectRatio;
        invalidate();
    }

    /**
     * Draws only the dimmed surround and the frame, while uCrop's OverlayView also draws a crop
     * grid inside the frame by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        RectF frame = new RectF(0, 0, w, h);
        if (mTargetAspectRatio > 0) {
            float fw = Math.min(w, h * mTargetAspectRatio), fh = fw / mTargetAspectRatio;
            frame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        }
        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, w, h, Path.Direction.CW);
        mPath.addRect(frame, Path.Direction.CW);
        canvas.drawPath(mPath, mDimPaint);
        canvas.drawRect(frame, mFramePaint);
    }
}
