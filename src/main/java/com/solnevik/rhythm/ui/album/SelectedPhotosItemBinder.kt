/*
 * Shows the photos picked so far, each with a delete icon; Glide loads each one behind a gray
 * placeholder. Tapping delete passes the photo and its position at tap time to onDelete. This
 * binder holds no list, so removing the photo and refreshing the view is up to the caller.
 */
package com.solnevik.rhythm.ui.album

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.PhotoBean

import me.drakeet.multitype.ItemViewBinder

class SelectedPhotosItemBinder(
    var onDelete: (photoBean: PhotoBean, position: Int) -> Unit
) : ItemViewBinder<PhotoBean, SelectedPhotosItemBinder.VH>() {
    override fun onBindViewHolder(holder: VH, item: PhotoBean) {
        holder.bindItem(item)
        // adapterPosition is read at click time, so the value stays correct after earlier
        // deletions shift the rows.
        holder.iv_delete.setOnClickListener {
            onDelete.invoke(item, holder.adapterPosition)
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH {
        return VH(inflater.inflate(R.layout.item_selected_photos, parent, false))
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_photo: ImageView = itemView.findViewById(R.id.iv_photo)
        val iv_delete: ImageView = itemView.findViewById(R.id.iv_delete)

        fun bindItem(item: PhotoBean) {
            // Glide.with(view) ties the request to the view, and into() replaces any load left
            // over from a recycled row.
            Glide.with(iv_photo).load(item.path)
                .placeholder(ColorDrawable(Color.GRAY))
                .into(iv_photo)
        }
    }
}
