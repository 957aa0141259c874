/*
 * Shows photo buckets as rows, each with a cover image, bucket name and image count. Tapping a row
 * passes the bucket and its current adapter position to onItemClick. This binder keeps no state of
 * its own, so the caller decides what a click does. Every bucket must have a non-empty images
 * list, or binding throws.
 */
package com.solnevik.rhythm.ui.album

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.PhotoBucketBean

import me.drakeet.multitype.ItemViewBinder

class MoreAlbumItemBinder(
    var onItemClick: (bean: PhotoBucketBean, position: Int) -> Unit
) : ItemViewBinder<PhotoBucketBean, MoreAlbumItemBinder.VH>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH {
        return VH(inflater.inflate(R.layout.item_more_album, parent, false))
    }

    override fun onBindViewHolder(holder: VH, item: PhotoBucketBean) {
        holder.bindData(item)
        // The listener is set again on every bind, so a recycled holder always reports the item it
        // currently shows rather than an older one.
        holder.itemView.setOnClickListener {
            onItemClick.invoke(item, holder.adapterPosition)
        }
    }

    /**
     * The three views are looked up once per holder and then reused for every bind.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_cover: ImageView = itemView.findViewById(R.id.iv_cover)
        val tv_bucketName: TextView = itemView.findViewById(R.id.tv_bucketName)
        val tv_size: TextView = itemView.findViewById(R.id.tv_size)

        /**
         * images must hold at least one element. Otherwise this throws while binding.
         */
        fun bindData(item: PhotoBucketBean) {
            // The first image of the bucket serves as its cover
            Glide.with(iv_cover).load(item.images[0].path).into(iv_cover)
            tv_bucketName.text = item.bucketName
            // The count is the length of images, for example twelve photos show "12".
            tv_size.text = item.images.size.toString()
        }
    }
}
