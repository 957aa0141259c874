/*
 * Binds the same way as MainItemBinder but inflates item_main_square. Because it reuses
 * MainItemBinder.VH, this layout must contain every id VH looks up: videoWrap, iv_play, iv_cover,
 * tv_music, tv_duration and progressBar. Clicks toggle playback and log the same tracking event.
 */
package com.solnevik.rhythm.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.solnevik.rhythm.App
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.utils.TrackUtils

import me.drakeet.multitype.ItemViewBinder

class MainSquareItemBinder : ItemViewBinder<TemplateBean, MainItemBinder.VH>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): MainItemBinder.VH {
        val view = inflater.inflate(R.layout.item_main_square, parent, false)
        return MainItemBinder.VH(view)
    }

    override fun onBindViewHolder(holder: MainItemBinder.VH, item: TemplateBean) {
        holder.bindItem(item)
        holder.videoWrap.setOnClickListener {
            holder.videoClick()
            TrackUtils.onEvent(App.get(), "template.C", item.name ?: "无名称的模板")
        }
    }


}
