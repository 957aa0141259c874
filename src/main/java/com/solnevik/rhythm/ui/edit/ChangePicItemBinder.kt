/*
 * Shows each photo in a list cell and reports which cell was tapped. A cell's size is set once,
 * when its view is created: square cells fill the parent's width, and other cells get a fixed
 * 258dp width and the full parent height. Each bind loads the item's real path with Glide,
 * skipping both memory and disk caches, so every bind reads the file again. A tap calls
 * onChangePic with the holder's position at that moment.
 */
package com.solnevik.rhythm.ui.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.solnevik.rhythm.App
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.utils.DensityUtils
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.widgets.ChangePicImageView

import me.drakeet.multitype.ItemViewBinder

class ChangePicItemBinder(private val isSquare: Boolean, val onChangePic: (Int) -> Unit) : ItemViewBinder<PhotoBean, ChangePicItemBinder.VH>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH {
        return inflater.inflate(R.layout.item_change_pic, parent, false).apply {
            this.findViewById<ChangePicImageView>(R.id.iv_changePic).run {
                val layoutParam = this.layoutParams
                // Square cells change only the width; the height stays as the layout file sets it.
                if (isSquare) {
                    layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    layoutParam.width = DensityUtils.dp2px(App.get(), 258F)
                    layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                this.layoutParams = layoutParam
                isSquare(isSquare)
            }

        }.run {
            VH(this)
        }
    }

    override fun onBindViewHolder(holder: VH, item: PhotoBean) {
        LogUtils.d("position == ${holder.adapterPosition} ---- item.path == ${item.getRealPath()}")
        Glide.with(holder.iv_changePic).load(item.getRealPath()).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.iv_changePic)

        holder.itemView.run {
            // The listener is set again on every bind. It reads adapterPosition when clicked, not
            // when bound, so a moved item reports its current index, or -1 (NO_POSITION) if the
            // holder is no longer attached.
            this.findViewById<ChangePicImageView>(R.id.iv_changePic).setOnClickListener(View.OnClickListener {
                onChangePic.invoke(holder.adapterPosition)
            })
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertion throws when the holder is created if the inflated layout has no
         * iv_changePic.
         */
        val iv_changePic = itemView.findViewById<ImageView>(R.id.iv_changePic)!!
    }

}
