/*
 * Dialog showing the dialog_loading layout that an outside touch cannot close.
 */
package com.solnevik.rhythm.widgets.dialog

import android.content.Context
import android.os.Bundle
import com.solnevik.rhythm.R

/**
 * A spinning progress bar; callers decide whether it can be cancelled.
 */
class LoadingDialog(context: Context) : BaseDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        // The back key still cancels it unless the caller also calls setCancelable(false).
        setCanceledOnTouchOutside(false)
    }
}
