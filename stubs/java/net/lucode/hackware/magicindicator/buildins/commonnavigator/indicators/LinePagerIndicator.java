// Stand-in for the MagicIndicator library (not served): a line under the selected title that
// slides with the pager; as wide as the title (MODE_MATCH_EDGE) or lineWidth (MODE_EXACTLY).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    /**
     * The library's MODE_WRAP_CONTENT (1) is not defined here.
     */
    public static final int MODE_EXACTLY = 2;

    private int mMode = MODE_MATCH_EDGE;
    private float mLineHeight;
    /**
     * Starts at 0, so MODE_EXACTLY draws nothing until set; the library starts it at 10dp.
     */
    private float mLineWidth;
    private float mRoundRadius;
    private int[] mColors = {0xFF000000};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();
    private List<Rect> mBounds = new ArrayList<>();
    private int mPosition;
    private float mOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBounds.isEmpty()) return;
        int p = Math.min(mPosition, mBounds.size() - 1);
        Rect cur = mBounds.get(p);
        Rect next = mBounds.get(Math.min(p + 1, mBounds.size() - 1));
        float curLeft = cur.left, curRight = cur.right, nextLeft = next.left, nextRight = next.right;
        if (mMode == MODE_EXACTLY) {
            curLeft = cur.exactCenterX() - mLineWidth / 2;
            curRight = curLeft + mLineWidth;
            nextLeft = next.exactCenterX() - mLineWidth / 2;
            nextRight = nextLeft + mLineWidth;
        }
        mLineRect.set(curLeft + (nextLeft - curLeft) * mOffset, getHeight() - mLineHeight,
                curRight + (nextRight - curRight) * mOffset, getHeight());
        // One colour per title, never blended; the library blends the two titles' colours while
        // scrolling.
        mPaint.setColor(mColors[p % mColors.length]);
        canvas.drawRoundRect(mLineRect, mRoundRadius, mRoundRadius, mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // The pager's next onPageScrolled moves the line on from here while it is still settling.
        mPosition = position;
        mOffset = 0;
        invalidate();
    }

    @Override
    public void onPositionDataProvide(List<Rect> titleBounds) {
        mBounds = titleBounds;
        invalidate();
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public float getRoundRadius() {
        return mRoundRadius;
    }

    public void setRoundRadius(float roundRadius) {
        mRoundRadius = roundRadius;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public void setColors(int... colors) {
        mColors = colors;
    }
}
