/*
 * Base for the app's dialogs that removes the title bar and the default window background in
 * onCreate.
 */
package com.solnevik.rhythm.widgets.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

/**
 * Dialog without a title and with a transparent window, so the subclass layout draws its own
 * card. Subclasses call super.onCreate before setContentView.
 */
abstract class BaseDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before content is added, which is why super.onCreate
        // has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
