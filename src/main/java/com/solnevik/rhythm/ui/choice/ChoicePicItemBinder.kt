/*
 * Binds PhotoBean items into the album grid cells: each cell loads item.path with Glide and shows
 * a gray placeholder until the image is ready. Taps on the whole cell or on its selection badge
 * both go to onSelected with the item and its adapter position. VH holds both views, and
 * selected() switches the badge to its selected background showing "1".
 */
package com.solnevik.rhythm.ui.choice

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
import me.drakeet.multitype.ItemViewBinder

/**
 *
 * @param onSelected : item选中事件
 */
class ChoicePicItemBinder(var onSelected: ((item: PhotoBean, index: Int) -> Unit)) :
    ItemViewBinder<PhotoBean, ChoicePicItemBinder.VH>() {
    override fun onBindViewHolder(holder: VH, item: PhotoBean) = holder.run {
        Glide.with(iv_photo)
            .load(item.path)
            .placeholder(ColorDrawable(Color.GRAY))
            .into(iv_photo)

        itemView.setOnClickListener {
            // adapterPosition is read when the tap happens, not at bind time, so it reflects the
            // cell's current place in the list.
            onSelected(item, adapterPosition)
        }
        tv_selected.setOnClickListener {
            onSelected(item, adapterPosition)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH {
        return VH(inflater.inflate(R.layout.item_album, parent, false))
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes creation throw if the inflated item_album layout lacks either id.
         */
        val iv_photo = itemView.findViewById<ImageView>(R.id.iv_photo)!!
        val tv_selected = itemView.findViewById<TextView>(R.id.tv_selected)!!

        fun selected() {
            tv_selected.setBackgroundResource(R.drawable.ll_photo_selected_selected)
            tv_selected.text = "1"
        }
    }
}
