// Stand-in for the MagicIndicator library (not served): the mark drawn over the CommonNavigator
// titles; it gets each title's bounds and the pager's position.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

public interface IPagerIndicator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    /**
     * Gets title Rects; the library passes PositionData instead.
     */
    void onPositionDataProvide(List<Rect> titleBounds);
}
