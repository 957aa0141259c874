// Stand-in for AndroidAutoSize (not served): holds the screen size and the adapt strategy, and
// applies the strategy to every activity when it is created (like the library, without an
// explicit init: it registers on the running Application when first asked for).
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AutoSizeConfig implements Application.ActivityLifecycleCallbacks {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    private Application mApplication;
    /**
     * Null until set, so no activity is adapted; the library installs a default strategy at init.
     */
    private AutoAdaptStrategy mAutoAdaptStrategy;
    /**
     * 0 until set; the library reads the screen size at init.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public static synchronized AutoSizeConfig getInstance() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (app != null && app != INSTANCE.mApplication) {
            INSTANCE.mApplication = app;
            app.registerActivityLifecycleCallbacks(INSTANCE);
        }
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (mAutoAdaptStrategy != null) mAutoAdaptStrategy.applyAdapt(activity, activity);
    }

    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    public AutoAdaptStrategy getAutoAdaptStrategy() {
        return mAutoAdaptStrategy;
    }

    public void setAutoAdaptStrategy(AutoAdaptStrategy autoAdaptStrategy) {
        mAutoAdaptStrategy = autoAdaptStrategy;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        mScreenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        mScreenHeight = screenHeight;
    }
}
