/*
 * Binds each picture of the thumbnail strip and reports taps to the activity. It reads
 * EditImagesActivity.mSelectedPosition to decide whether a row is drawn as selected, and hands
 * that decision to the callback as isEdit.
 */
package com.solnevik.rhythm.ui.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.makeramen.roundedimageview.RoundedImageView
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.utils.LogUtils

import me.drakeet.multitype.ItemViewBinder

class ShowPicItemBinder(
    var onItemClick: (position: Int, item: PhotoBean, isEdit: Boolean) -> Unit
) : ItemViewBinder<PhotoBean, ShowPicItemBinder.VH>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH {
        val view = inflater.inflate(R.layout.item_show_pic, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, item: PhotoBean) {
        LogUtils.d("position == ${holder.adapterPosition} ---- item.path == ${item.getRealPath()}")
        // Memory and disk caching are both off, so each bind reads the picture again, and a crop
        // or replacement at an index shows after notifyItemChanged.
        Glide.with(holder.iv_showPic)
            .load(item.getRealPath())
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(holder.iv_showPic)

        var isEdit = false
        if (holder.adapterPosition == EditImagesActivity.mSelectedPosition) {
            isEdit = true
            holder.tv_position.setBackgroundResource(R.drawable.sp_show_pic_checked)
            holder.tv_position.text = ""
            holder.iv_replace.visibility = View.VISIBLE
        } else {
            holder.tv_position.setBackgroundResource(R.drawable.sp_show_pic_normal)
            // Unselected thumbnails show a 1-based number: index 2 is labelled 3.
            holder.tv_position.text = (holder.adapterPosition + 1).toString()
            holder.iv_replace.visibility = View.GONE
        }

        // The position is read when the tap happens, but isEdit is fixed at bind time, so the
        // activity rebinds after every selection change.
        holder.itemView.setOnClickListener {
            onItemClick.invoke(holder.adapterPosition, item, isEdit)
        }

    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_showPic : RoundedImageView = itemView.findViewById(R.id.iv_showPic)
        val tv_position : TextView = itemView.findViewById(R.id.tv_position)
        val iv_replace : ImageView = itemView.findViewById(R.id.iv_replace)
    }

}
