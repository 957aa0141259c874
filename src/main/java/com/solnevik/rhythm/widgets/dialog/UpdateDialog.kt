/*
 * Shows an update prompt with a title, a message and an update button, which a progress bar later
 * replaces. Chained setters store the title, message, listener and force flag, and onCreate
 * applies them, so they must be set before the first show. After the user taps update, the caller
 * drives setMax and setProgress, which look up views in the inflated layout.
 */
package com.solnevik.rhythm.widgets.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.view.WindowManager
import com.solnevik.rhythm.R

class UpdateDialog(context: Context) : BaseDialog(context) {

    private var mUpdateTitle: CharSequence = ""
    private var mUpdateMsg: CharSequence = ""
    private var mOnUpdateListener: (()->Unit)? = null
    private var mForceUpdate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_update)
        this.window?.let {
            var wlp = it.attributes
            // 设置窗口宽度为充满全屏
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT
            // 设置窗口高度为包裹内容
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
            // 将属性设置给窗体
            it.attributes = wlp
        }
        findViewById<TextView>(R.id.tv_title).setText(mUpdateTitle)
        findViewById<TextView>(R.id.tv_message).setText(mUpdateMsg)
        // A forced update makes the dialog non-cancelable, so neither back press nor an outside
        // tap closes it. The update button below does not dismiss it either.
        setCancelable(!mForceUpdate)
        findViewById<Button>(R.id.btn_update).setOnClickListener {
            mOnUpdateListener?.invoke()
        }
    }

    fun setUpdateTitle(title:CharSequence):UpdateDialog{
        mUpdateTitle = title
        return this
    }

    fun setUpdateMessage(message:CharSequence):UpdateDialog{
        mUpdateMsg = message
        return this
    }

    fun setOnUpdateClickListener(onUpdateListener:()->Unit):UpdateDialog{
        this.mOnUpdateListener = onUpdateListener
        return this
    }

    fun isForce(force:Boolean):UpdateDialog{
        mForceUpdate = force
        return this
    }

    /**
     * Sets the range that setProgress values are drawn against, for example a max of 100 with a
     * progress of 40 fills 40 percent. Like setProgress, it needs the content view, so call it
     * only after the dialog has been created.
     */
    fun setMax(max:Int){
        findViewById<ProgressBar>(R.id.progressBar).max = max
    }

    /**
     * Each call hides the update button, shows the bar and sets its value. The first call switches
     * the dialog into progress mode, and later calls just move the bar.
     */
    fun setProgress(progress:Int){
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_update).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBar).progress = progress
    }
}
