// Stand-in for me.simple.itemdecorator (not served): equal spacing (margin in px) around the
// items of a grid with spanCount columns, outer edges included.
package me.simple.itemdecorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int mSpanCount;
    private int mMargin;

    public SpaceItemDecorator(int spanCount) {
        mSpanCount = spanCount;
    }

    public SpaceItemDecorator setMargin(int margin) {
        mMargin = margin;
        return this;
    }

    public SpaceItemDecorator build() {
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return;
        int column = position % mSpanCount;
        outRect.left = mMargin - column * mMargin / mSpanCount;
        outRect.right = (column + 1) * mMargin / mSpanCount;
        outRect.top = position < mSpanCount ? mMargin : 0;
        outRect.bottom = mMargin;
    }
}
