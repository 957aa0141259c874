/*
 * Lets the user pick one JPEG or PNG image from the device's media store and returns it to the
 * calling activity as a result. onCreate builds a 4-column grid showing a loading state, then
 * checks storage permissions. Once they are granted, getPhotos reads every matching image, newest
 * modified first, and addBucket files each one into both the flat list mItems (which backs the
 * adapter) and a per-album bucket in mBuckets. The album popup is built on first open and lists an
 * "All" bucket followed by each album; picking one replaces mItems' contents and refreshes the
 * grid. Tapping an image marks its cell, sets RESULT_OK with that PhotoBean under DATA, and
 * finishes.
 */
package com.solnevik.rhythm.ui.choice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.permission.AndPermission
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.beans.PhotoBucketBean
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.widgets.popup.AlbumPopup
import java.io.Serializable
import me.drakeet.multitype.MultiTypeAdapter
import me.simple.itemdecorator.SpaceItemDecorator
import me.simple.state.StateLayout

class ChoicePicActivity : BaseActivity() {
    private var mAlbumPopup: AlbumPopup? = null
    private var mItems = mutableListOf<PhotoBean>()
    /**
     * The adapter wraps the mItems list object itself, so the grid only changes when that list is
     * mutated in place and notifyDataSetChanged is called.
     */
    private var mAdapter = MultiTypeAdapter(mItems)
    /**
     * Keyed by album display name; images with no album name are grouped under the empty-string
     * key.
     */
    private val mBuckets = hashMapOf<String, PhotoBucketBean>()

    companion object {
        const val REQ_CODE = 110
        const val DATA = "data"

        // The cast throws unless context is an Activity; the pick comes back in the caller's
        // onActivityResult with request code REQ_CODE.
        fun start(context: Context) {
            val intent = Intent(context, ChoicePicActivity::class.java)
            (context as Activity).startActivityForResult(intent, REQ_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choice_pic)
        initView()
        reqPermissions()
    }

    private fun initView() {
        findViewById<StateLayout>(R.id.stateLayout).showLoading()
        findViewById<FrameLayout>(R.id.view_back).setOnClickListener { finish() }
        findViewById<ConstraintLayout>(R.id.view_changeAlbum).setOnClickListener { clickMoreAlbumPopup() }
        // The result uses mItems[i], not the passed item, so i must index the list as it stands
        // when tapped.
        mAdapter.register(PhotoBean::class, ChoicePicItemBinder { item, i ->
            (findViewById<RecyclerView>(R.id.rv_album).findViewHolderForAdapterPosition(i) as ChoicePicItemBinder.VH).selected()
            setResult(
                Activity.RESULT_OK,
                Intent().apply { putExtra(DATA, mItems[i]) })
            finish()
        })
        val decorator = SpaceItemDecorator(4).setMargin(2).build()
        findViewById<RecyclerView>(R.id.rv_album).apply {
            layoutManager = GridLayoutManager(mContext, 4)
            addItemDecoration(decorator)
            adapter = mAdapter
        }
    }

    private fun reqPermissions() {
        // Fast path: if both permissions are already held, photos load at once without a runtime
        // request.
        if (AndPermission.hasPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        ) {
            // 获取设备中的所有图片
            getPhotos()
            return
        }
        AndPermission.with(this)
            .runtime()
            .permission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .onGranted {
                getPhotos()
            }
            .onDenied {
                // On denial nothing else changes, so the screen stays in the loading state set by
                // initView.
                toast(getString(R.string.rt_req_permission))
            }
            .start()
    }

    private fun getPhotos() {
        contentResolver?.let { resolver ->
            // 查询条件，限定资源类型是图片
            val selectionArgs =
                arrayOf("image/jpeg", "image/png", "image/jpg")
            // Three placeholders, filled in order from selectionArgs, so a row matches if its MIME
            // type equals any of the three.
            val selection =
                MediaStore.Images.ImageColumns.MIME_TYPE + "=?" +
                        " or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?" +
                        " or " + MediaStore.Images.ImageColumns.MIME_TYPE + "=?"

            val cursor =
                resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.SIZE,
                    ),
                    selection,
                    selectionArgs, // 选择条件，只选择mime_type为下列类型的资源
                    MediaStore.Images.Media.DATE_MODIFIED + " desc " // 排序条件：根据修改时间降序排列
                )
            // If the query returns null, nothing is loaded and the loading state stays shown.
            cursor?.let { cur ->
                while (cur.moveToNext()) {
                    // 获取图片的路径
                    val path = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA))
                    // 获取所属的相册名字
                    val bucketName =
                        cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME))
                    // Rows without a file path are skipped; a missing album name falls back to "".
                    if (path.isNullOrEmpty()) {
                        continue
                    }
                    addBucket(bucketName ?: "", path)
                }
                cursor.close()

                // Empty results switch to the empty view; otherwise the grid is shown and
                // refreshed once after the whole cursor is read.
                if (mItems.isEmpty()) {
                    findViewById<StateLayout>(R.id.stateLayout).showEmpty()
                } else {
                    findViewById<StateLayout>(R.id.stateLayout).showContent()
                    mAdapter.notifyDataSetChanged()
                }

                mBuckets.forEach { (_, b) ->
                    LogUtils.d("bucket == " + b.bucketName)
                    LogUtils.d("size == " + b.images.size)
                }
            }
        }
    }

    /**
     * For example, a.jpg and b.jpg in "Camera" plus c.png with no album name give mItems [a, b, c]
     * and buckets "Camera" (2 images) and "" (1 image).
     */
    private fun addBucket(bucketName: String, imgPath: String) {
        var b = mBuckets[bucketName]
        if (b == null) {
            b = PhotoBucketBean(bucketName)
            mBuckets[bucketName] = b
        }
        val img = PhotoBean(imgPath, bucketName)
        mItems.add(img)
        b.images.add(img)
    }

    /**
     * 切换相册popup
     */
    private fun clickMoreAlbumPopup() {
        // Toggles: closes the popup if it is open, otherwise opens it, creating it on the first
        // call.
        if (mAlbumPopup != null) {
            if (mAlbumPopup!!.isShowing) {
                hideMoreAlbumPopup()
            } else {
                showMoreAlbumPopup()
            }
        } else {
            showMoreAlbumPopup()
        }
    }

    private fun showMoreAlbumPopup() {
        if (mAlbumPopup == null) {
            val list = mutableListOf<Any>()
            val bucket = PhotoBucketBean("All")
            // The "All" bucket copies mItems at the moment the popup is first built, so it keeps
            // the full list even after mItems is later narrowed to one album.
            bucket.images.addAll(mItems)
            list.add(bucket)
            mBuckets.forEach { (_, b) -> list.add(b) }
            // Choosing an album swaps its images into mItems in place, which the grid shows at
            // once; the popup is not dismissed here.
            mAlbumPopup = AlbumPopup(mContext, list) { item, _ ->  // 选择相册
                mItems.clear()
                val images = item.images
                mItems.addAll(images)
                mAdapter.notifyDataSetChanged()
            }
        }

        mAlbumPopup?.let {p ->  // popup的消失
            p.setOnDismissListener { hideMoreAlbumPopup() }
            p.showAsDropDown(findViewById<TextView>(R.id.toolbar_title), 0, 0)
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.anim_album_arrow)
        findViewById<ImageView>(R.id.iv_arrow).startAnimation(animation)
    }

    private fun hideMoreAlbumPopup() {
        if (mAlbumPopup?.isShowing!!) {
            mAlbumPopup?.dismiss()
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.anim_album_arrow_hide)
        findViewById<ImageView>(R.id.iv_arrow).startAnimation(animation)
    }

    abstract class OnChoiceListener : Serializable {
        abstract fun onChoice(item: PhotoBean)
    }
}
