/*
 * Shows a message with a close icon and up to two optional action buttons, yellow and gray, in a
 * full-width dialog. Callers chain setMessage and the two button setters, then show the dialog.
 * onCreate reads the stored text and listeners, so the setters must be called before the first
 * show for their values to reach the views. The close icon and each button dismiss the dialog, and
 * a button runs its listener first if one was set.
 */
package com.solnevik.rhythm.widgets.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.solnevik.rhythm.R

class MessageAlertDialog(context: Context) : BaseDialog(context) {

    private var mMessage: CharSequence = ""
    /**
     * When this stays null, onCreate never sets the yellow button's text or visibility, so it
     * keeps whatever the layout gives it.
     */
    private var mYellow_listener:((View)->Unit)? = null
    private var mGray_listener:((View)->Unit)? = null
    private var mYellowText: CharSequence = ""
    private var mGrayText: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message_alert)
        this.window?.let {
            val wlp = it.attributes
            // 设置窗口宽度为充满全屏
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT
            // 设置窗口高度为包裹内容
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
            // 将属性设置给窗体
            it.attributes = wlp
        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_message).setText(mMessage)
        findViewById<Button>(R.id.btn_yellow).setOnClickListener {
            mYellow_listener?.invoke(it)
            dismiss()
        }
        // A button gets its text and is made visible only if its setter was called. With neither
        // setter called, both buttons keep their layout state but still dismiss when tapped.
        if (mYellow_listener != null){
            findViewById<Button>(R.id.btn_yellow).setText(mYellowText)
            findViewById<Button>(R.id.btn_yellow).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btn_gray).setOnClickListener {
            mGray_listener?.invoke(it)
            dismiss()
        }
        if (mGray_listener != null){
            findViewById<Button>(R.id.btn_gray).setText(mGrayText)
            findViewById<Button>(R.id.btn_gray).visibility = View.VISIBLE
        }

    }

    fun setMessage(msg:CharSequence):MessageAlertDialog{
        mMessage = msg
        return this
    }

    fun setOnYellowButtonClickListener(text:CharSequence,listener: (View) -> Unit):MessageAlertDialog{
        mYellow_listener = listener
        mYellowText = text
        return this
    }

    fun setOnGrayButtonClickListener(text:CharSequence,listener: (View) -> Unit):MessageAlertDialog{
        mGray_listener = listener
        mGrayText = text
        return this
    }
}
