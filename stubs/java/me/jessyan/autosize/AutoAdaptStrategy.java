// Stand-in for AndroidAutoSize (not served): what AutoSizeConfig does for each created activity.
package me.jessyan.autosize;

import android.app.Activity;

public interface AutoAdaptStrategy {
    void applyAdapt(Object target, Activity activity);
}
