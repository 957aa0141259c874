/*
 * Swaps inflated state layouts into a frame handed over by onCreate, keeping at most one of them
 * in it at a time.
 */
package me.simple.state_adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.simple.state.R;

/**
 * The state view StateAdapter shows: it has no layout of its own and puts the empty or error
 * layout of the state library into the frame it is given.
 */
public class DefaultStateView implements IStateView {
    private ViewGroup mFrame;

    @Override
    public int setLayoutRes() {
        return 0;
    }

    @Override
    public void onCreate(View contentView) {
        // The view must be a ViewGroup, and StateAdapter passes a FrameLayout. Every show method
        // needs this call first, since mFrame is only set here.
        mFrame = (ViewGroup) contentView;
    }

    @Override
    public void showEmpty() {
        show(R.layout.state_layout_empty);
    }

    @Override
    public void showError() {
        show(R.layout.state_layout_error);
    }

    @Override
    public void showLoading() {
        show(R.layout.state_layout_loading);
    }

    @Override
    public void showRetry() {
        show(R.layout.state_layout_retry);
    }

    private void show(int layoutRes) {
        mFrame.removeAllViews();
        // With attachToRoot true the layout is added to the frame, using layout params generated
        // by the frame.
        LayoutInflater.from(mFrame.getContext()).inflate(layoutRes, mFrame, true);
    }
}
