/*
 * Wraps one content child in a frame and swaps one of four state views (empty, loading, error,
 * retry) in over it. The constructor picks each state's layout from an XML attribute, else from
 * the static registered provider, else from a bundled default. It inflates and stores each view
 * but adds none of them. showEmpty, showLoading, showError and showRetry remove the state view
 * added last, add the requested one and set the content GONE. showContent removes the state view
 * and makes the content visible again.
 */
package me.simple.state;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

/**
 * 多状态布局
 */
public class StateLayout extends FrameLayout {
    /**
     * Shared by every instance and read only in the constructor, so registering affects layouts
     * built afterwards, not ones already created.
     */
    private static OnRegisterLayoutRes mOnRegisterLayoutRes;
    private View mContentView;
    private View mCurrentShowView;
    private View mEmptyView;
    private View mErrorView;
    private View mLoadingView;
    private View mRetryView;

    public StateLayout(Context context) {
        this(context, null);
    }

    public StateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fallback chain, e.g. for the empty state: a state_empty attribute wins; without it a
        // registered provider's registerEmpty() is used; with neither,
        // R.layout.state_layout_empty.
        @LayoutRes int emptyLayout = (mOnRegisterLayoutRes == null) ? R.layout.state_layout_empty : mOnRegisterLayoutRes.registerEmpty();
        @LayoutRes int loadingLayout = (mOnRegisterLayoutRes == null) ? R.layout.state_layout_loading : mOnRegisterLayoutRes.registerLoading();
        @LayoutRes int errorLayout = (mOnRegisterLayoutRes == null) ? R.layout.state_layout_error : mOnRegisterLayoutRes.registerError();
        @LayoutRes int retryLayout = (mOnRegisterLayoutRes == null) ? R.layout.state_layout_retry : mOnRegisterLayoutRes.registerRetry();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StateLayout);
        //空布局
        @LayoutRes int emptyId = typedArray.getResourceId(R.styleable.StateLayout_state_empty, emptyLayout);
        //加载布局
        @LayoutRes int loadingId = typedArray.getResourceId(R.styleable.StateLayout_state_loading, loadingLayout);
        //错误布局
        @LayoutRes int errorId = typedArray.getResourceId(R.styleable.StateLayout_state_error, errorLayout);
        //重试布局
        @LayoutRes int retryId = typedArray.getResourceId(R.styleable.StateLayout_state_retry, retryLayout);
        // All four ids are already copied into locals, so the array is not needed after this.
        typedArray.recycle();
        // These only inflate and store the views; none is added as a child, so the frame starts
        // out showing just its content.
        setEmpty(emptyId);
        setLoading(loadingId);
        setError(errorId);
        setRetry(retryId);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the XML children are attached; the state views are not children yet, so the
        // count covers only declared content. Two declared children throw; none leaves
        // mContentView null.
        if (getChildCount() > 1) throw new IllegalArgumentException("child must be one");
        if (getChildCount() == 0) return;
        mContentView = getChildAt(0);
    }

    /**
     * 设置Empty布局
     */
    public void setEmpty(@LayoutRes int layoutRes) {
        // Inflating against this frame without attaching gives the root view FrameLayout params
        // from its XML, so the null check in setEmpty(View) mainly matters for views built in
        // code.
        setEmpty(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
    }

    /**
     * 设置Empty布局
     */
    public void setEmpty(View view) {
        // Views without params get wrap_content, centred in the frame; existing params are kept.
        if (view.getLayoutParams() == null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
        }

        mEmptyView = view;
    }

    /**
     * 设置Empty布局
     */
    public void setEmpty(View view, ViewGroup.LayoutParams params) {
        // Params are set before delegating, so the null check there is skipped and these params
        // win.
        view.setLayoutParams(params);
        setEmpty(view);
    }

    /**
     * 显示空布局
     */
    public void showEmpty() {
        // Removing first keeps at most one state view in the frame when switching between states.
        removeLastView();
        if (mEmptyView != null) {
            addView(mEmptyView);
            mCurrentShowView = mEmptyView;
            hideContent();
        }
    }

    /**
     * 显示内容布局
     */
    public void showContent() {
        // The content child is only ever hidden, never removed, so it keeps its own view state
        // across switches.
        if (mCurrentShowView != null) removeView(mCurrentShowView);
        if (mContentView != null) mContentView.setVisibility(VISIBLE);
    }

    /**
     * 设置Error布局
     */
    public void setError(@LayoutRes int layoutRes) {
        setError(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
    }

    /**
     * 设置Error布局
     */
    public void setError(View view) {
        if (view.getLayoutParams() == null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
        }

        mErrorView = view;
    }

    /**
     * 设置Error布局
     */
    public void setError(View view, LayoutParams params) {
        view.setLayoutParams(params);
        setError(view);
    }

    /**
     * 显示错误布局
     */
    public void showError() {
        // As showEmpty: the error view is tracked and the content is hidden, not removed.
        removeLastView();
        addView(mErrorView);
        mCurrentShowView = mErrorView;
        hideContent();
    }

    /**
     * 设置Retry布局
     */
    public void setRetry(@LayoutRes int layoutRes) {
        setRetry(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
    }

    /**
     * 设置Retry布局
     */
    public void setRetry(View view) {
        if (view.getLayoutParams() == null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
        }

        mRetryView = view;
    }

    /**
     * 设置Retry布局
     */
    public void setRetry(View view, LayoutParams params) {
        view.setLayoutParams(params);
        setRetry(view);
    }

    /**
     * 显示重试布局
     */
    public void showRetry() {
        removeLastView();
        addView(mRetryView);
        mCurrentShowView = mRetryView;
        hideContent();
    }

    /**
     * 设置Loading布局
     */
    public void setLoading(@LayoutRes int layoutRes) {
        setLoading(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
    }

    /**
     * 设置Loading布局
     */
    public void setLoading(View view) {
        if (view.getLayoutParams() == null) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
        }
        mLoadingView = view;
    }

    /**
     * 设置Loading布局
     */
    public void setLoading(View view, LayoutParams params) {
        view.setLayoutParams(params);
        setLoading(view);
    }

    /**
     * 显示加载布局
     */
    public void showLoading() {
        removeLastView();
        if (mLoadingView != null) {
            addView(mLoadingView);
            mCurrentShowView = mLoadingView;
            hideContent();
        }
    }

    /**
     * 删除上次显示view
     */
    private void removeLastView() {
        // Clearing the field means a repeated call does nothing.
        if (mCurrentShowView != null) {
            removeView(mCurrentShowView);
            mCurrentShowView = null;
        }
    }

    /**
     * 隐藏内容布局
     */
    private void hideContent() {
        // Makes the just-added state view visible even if its own visibility was GONE or
        // INVISIBLE; mCurrentShowView must be assigned before this call.
        mCurrentShowView.setVisibility(View.VISIBLE);
        // A layout without a child (built in code, or declared empty) has no content to hide.
        if (mContentView != null) mContentView.setVisibility(View.GONE);
    }

    /**
     * 通过id查找Child,设置OnClickListener
     */
    public void setOnClickListener(@IdRes int id, OnClickListener listener) {
        // findViewById searches only attached views, so a view inside a state layout is found only
        // while that state is shown; a missing id is ignored silently.
        View view = findViewById(id);
        if (view == null) return;
        view.setOnClickListener(listener);
    }

    /**
     * 注册默认layout
     */
    public static void registerLayoutRes(OnRegisterLayoutRes onRegisterLayoutRes) {
        // Affects only StateLayouts constructed afterwards; passing null restores the bundled
        // defaults.
        mOnRegisterLayoutRes = onRegisterLayoutRes;
    }

    /**
     * Each method is called once per constructed StateLayout when a provider is registered.
     */
    public interface OnRegisterLayoutRes {
        @LayoutRes
        int registerEmpty();

        @LayoutRes
        int registerLoading();

        @LayoutRes
        int registerError();

        @LayoutRes
        int registerRetry();
    }
}
