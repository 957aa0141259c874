package com.solnevik.rhythm.ext

import android.content.Context
import android.widget.Toast

import androidx.annotation.StringRes

import com.solnevik.rhythm.utils.Config

fun Context?.toast(text:CharSequence) {
    // A null context shows nothing.
    this ?: return
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Context?.toast(@StringRes resId: Int) {
    this ?: return
    Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()
}

/**
 * Top-level forms for callers that pass the context; JvmName keeps them apart from the
 * extensions above, which have the same JVM signature.
 */
@JvmName("toastText")
fun toast(context: Context?, text: CharSequence) = context.toast(text)

@JvmName("toastRes")
fun toast(context: Context?, @StringRes resId: Int) = context.toast(resId)

/**
 * Shows a toast only when Config.IS_DEBUG is set.
 */
fun Context.debugToast(text:CharSequence) {
    if(!Config.IS_DEBUG) return
    toast(text)
}
