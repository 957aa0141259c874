/*
 * Serves as the base class for activities. onCreate keeps the activity as mContext and styles the
 * status bar. The lifecycle methods report page start and end to TalkingData and session resume
 * and pause to Umeng. It also owns a single loading dialog, created lazily by showLoading and
 * released by dismissLoading.
 */
package com.solnevik.rhythm.base

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.tendcloud.tenddata.TCAgent
import com.umeng.analytics.MobclickAgent
import com.solnevik.rhythm.widgets.dialog.LoadingDialog

abstract class BaseActivity : AppCompatActivity() {
    companion object {
        const val TRANS_BEAN = "args"
    }
    lateinit var mContext: Context
        protected set
    protected var mLoadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setStatusBar()
    }

    protected fun setStatusBar() {
        // On API 23 and up the bar is white with the light-status-bar flag, so its icons are dark.
        // API 21–22 lack that flag and get a light gray bar instead. Below 21 nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//实现状态栏图标和文字颜色为暗色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.WHITE
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // Assigning replaces any system UI visibility flags set earlier rather than adding to
            // them.
            decorView.systemUiVisibility = option
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.LTGRAY
        }
    }

    override fun onStart() {
        super.onStart()
        // The runtime subclass's simple name is used, so each screen reports its own name, and
        // onStop ends the page under the same name.
        TCAgent.onPageStart(this,this::class.java.simpleName)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        TCAgent.onPageEnd(this, this::class.java.simpleName)
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    protected fun showLoading() {
        // The dialog is reused across calls until dismissLoading clears the reference.
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialog(this)
        }
        mLoadingDialog?.show()
    }

    fun dismissLoading() {
        // If the dialog exists but is not showing, the method returns early and keeps the
        // reference. After a dismiss the field is nulled, so the next showLoading builds a new
        // dialog.
        if (mLoadingDialog == null) return
        if (!mLoadingDialog?.isShowing!!) return
        mLoadingDialog?.dismiss()
        mLoadingDialog = null
    }
}
