/*
 * Declares a layout-id getter, an onCreate(View) hook and four state-switching methods.
 */
package me.simple.state_adapter;

import android.view.View;

public interface IStateView {

    int setLayoutRes();

    void onCreate(View contentView);

    void showEmpty();

    void showError();

    void showLoading();

    void showRetry();
}
