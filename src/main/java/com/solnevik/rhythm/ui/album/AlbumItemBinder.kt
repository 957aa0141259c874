/*
 * Binds each PhotoBean in a multi-type photo grid: Glide loads the image behind a gray
 * placeholder, and a badge shows whether the photo is selected. Tapping the badge or the whole row
 * sends the same onSelected callback with the photo and the holder's position at tap time. The
 * caller owns selectedItems and this binder only reads it. Badges change only when rows are bound
 * again.
 */
package com.solnevik.rhythm.ui.album

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.utils.LogUtils

import me.drakeet.multitype.ItemViewBinder

/**
 * selectedItems is read on every bind, and contains/indexOf compare by equals, so PhotoBean
 * equality decides which rows count as selected.
 */
class AlbumItemBinder(
    var selectedItems: List<Any>,
    private var onSelected: (photoBean: PhotoBean, position: Int) -> Unit
) : ItemViewBinder<PhotoBean, AlbumItemBinder.VH>() {

    override fun onBindViewHolder(holder: VH, item: PhotoBean) {
        Glide.with(holder.iv_photo)
            .load(item.path)
            .placeholder(ColorDrawable(Color.GRAY))
            .into(holder.iv_photo)
        // adapterPosition is read when the tap happens, not at bind, so it stays current after
        // items move; it can be -1 while the row is being removed.
        holder.tv_selected.setOnClickListener { onSelected.invoke(item, holder.adapterPosition) }
        holder.itemView.setOnClickListener { onSelected.invoke(item, holder.adapterPosition) }
        // Selected photos show their 1-based position in the selection
        if (selectedItems.isNotEmpty() && selectedItems.contains(item)) {
            holder.tv_selected.setBackgroundResource(R.drawable.ll_photo_selected_selected)
            // If the item is third in selectedItems, index becomes 3. With duplicates, indexOf
            // returns the first match.
            val index = selectedItems.indexOf(item) + 1
            holder.tv_selected.text = index.toString()
            LogUtils.d("select index == $index")
        } else {
            // This branch resets recycled views that may still show a number and the selected
            // background from an earlier photo.
            holder.tv_selected.setBackgroundResource(R.drawable.ll_photo_selected_normal)
            holder.tv_selected.text = ""
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH {
        return VH(inflater.inflate(R.layout.item_album, parent, false))
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_photo: ImageView = itemView.findViewById(R.id.iv_photo)
        val tv_selected: TextView = itemView.findViewById(R.id.tv_selected)
    }
}
