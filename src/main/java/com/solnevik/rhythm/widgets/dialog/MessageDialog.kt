/*
 * Shows a message, given to the constructor, with a single OK button in a dialog. The optional OK
 * callback is set through the chained setOnOkButtonClickListener before the dialog is shown.
 */
package com.solnevik.rhythm.widgets.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.solnevik.rhythm.R

class MessageDialog(context: Context, private var msg: CharSequence) : BaseDialog(context) {

    private var onClick:((View)->Unit)?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message)
        window?.let {
            var wlp = it.attributes
            // 设置窗口宽度为充满全屏
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT
            // 设置窗口高度为包裹内容
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        findViewById<TextView>(R.id.tv_message).setText(msg)
        // Tapping OK runs the optional callback with the clicked view and then dismisses, so the
        // callback never needs to close the dialog itself.
        findViewById<TextView>(R.id.btn_ok)?.apply {
            setOnClickListener {
                onClick?.invoke(it)
                dismiss()
            }
        }
    }

    fun setOnOkButtonClickListener(onClick:(View)-> Unit):MessageDialog{
        this.onClick = onClick
        return this
    }



}
