/*
 * Shows a full-width popup listing photo buckets, reports a tapped bucket through onItemClick and
 * then closes. The constructor's items are copied once into the adapter's backing list, so
 * reassigning items afterwards does not change the list shown.
 */
package com.solnevik.rhythm.widgets.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.PhotoBucketBean
import com.solnevik.rhythm.ui.album.MoreAlbumItemBinder
import me.drakeet.multitype.MultiTypeAdapter

class AlbumPopup(
        var context: Context,
        var items: List<Any>,
        var onItemClick: (PhotoBucketBean, Int) -> Unit) : PopupWindow(context) {

    private val mItems = mutableListOf<Any>()
    private var mAdapter = MultiTypeAdapter(mItems)

    init {
        var contentView = LayoutInflater.from(context).inflate(R.layout.pw_album, null)
        setContentView(contentView)
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Together with focusable below, this lets a touch outside the popup dismiss it.
        isOutsideTouchable = true
        isFocusable = true
        // Only PhotoBucketBean is registered with a binder. The handler forwards the tapped bucket
        // and its adapter position before dismissing, so the caller's callback runs while the
        // popup is still open.
        mAdapter.register(PhotoBucketBean::class, MoreAlbumItemBinder { item: PhotoBucketBean, position: Int ->
            this.onItemClick.invoke(item, position)
            dismiss()
        })
        val viewPlace: View = contentView.findViewById(R.id.view_place)
        val recycleView: RecyclerView = contentView.findViewById(R.id.recyclerView)
        // The placeholder view acts as a tappable backdrop that closes the popup without selecting
        // any bucket.
        viewPlace.setOnClickListener {
            dismiss()
        }
        mItems.addAll(items)
        recycleView.layoutManager = LinearLayoutManager(recycleView.context)
        recycleView.adapter = mAdapter
    }
}
