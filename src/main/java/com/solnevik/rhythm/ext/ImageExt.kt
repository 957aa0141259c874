/*
 * Loads a URL into this ImageView through Glide, tied to the view.
 */
package com.solnevik.rhythm.ext

import android.widget.ImageView

import com.bumptech.glide.Glide

fun ImageView.load(url: String?) {
    Glide.with(this).load(url).into(this)
}
