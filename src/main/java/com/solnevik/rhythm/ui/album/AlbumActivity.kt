/*
 * Lets the user pick photos from device storage and passes them on to a preview screen. After the
 * transfer bean arrives in the intent, onCreate sets up the views and then asks for storage
 * permission. Once permission is held, getPhotos fills mItems and groups the photos by bucket in
 * mBuckets. Taps on grid cells toggle membership in mSelectedItems, which backs both the checked
 * state in the grid and the horizontal strip, bounded by the bean's min and max. The album popup
 * swaps the grid's contents for one bucket, and the next-step button forwards the selection.
 */
package com.solnevik.rhythm.ui.album

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.binaryfork.spanny.Spanny
import com.yanzhenjie.permission.AndPermission
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.beans.PhotoBucketBean
import com.solnevik.rhythm.beans.TransBean
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.ui.preview.PreviewActivity
import com.solnevik.rhythm.utils.TrackUtils
import com.solnevik.rhythm.widgets.dialog.MessageDialog
import com.solnevik.rhythm.widgets.popup.AlbumPopup
import kotlinx.android.synthetic.main.activity_album.*
import me.drakeet.multitype.MultiTypeAdapter
import me.simple.itemdecorator.SpaceItemDecorator

class AlbumActivity : BaseActivity() {
    private var mTransBean: TransBean? = null
    /**
     * Items currently shown in the grid. The list starts as every photo found and is replaced in
     * place when a bucket is picked, so the adapter built on it sees the change.
     */
    private var mItems = ArrayList<PhotoBean>()
    private var mAdapter = MultiTypeAdapter(mItems)
    /**
     * The selection, shared by the grid binder for marking cells and by the strip adapter below
     * it. Its order is the order of taps.
     */
    private var mSelectedItems = ArrayList<Any>()
    private var mSelectedAdapter = MultiTypeAdapter(mSelectedItems)
    /**
     * Photos grouped by bucket name. Rows without a bucket name are filed under the empty string.
     */
    private val mBuckets = HashMap<String, PhotoBucketBean>()
    private val mPhotos = ArrayList<PhotoBean>()
    private var mAlbumPopup: AlbumPopup? = null

    companion object {
        /**
         * Refuses to launch without a bean and shows a toast instead.
         */
        fun start(context: Context, transBean: TransBean?) {
            if (transBean == null) {
                context.toast(context.getString(R.string.rt_trans_bean_is_null))
                return
            }
            val intent = Intent(context, AlbumActivity::class.java)
            // onCreate reads the extra back under the same key.
            intent.putExtra(TRANS_BEAN, transBean)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)
        mTransBean = intent.getSerializableExtra(TRANS_BEAN) as TransBean
        if (mTransBean == null) {
            toast(getString(R.string.rt_trans_bean_is_null))
            finish()
            return
        }
        initView()
        // Views are set up before the photo query, so the loading state is shown and the adapters
        // are registered by the time results arrive.
        reqPermissions()
    }

    private fun initView() {
        stateLayout.showLoading()
        // Draws the counter as 0 of max before anything is chosen.
        setSelectedPhotoNum(0)

        view_back.setOnClickListener { finish() }
        btn_nextStep.setOnClickListener { nextStep() }
        view_changeAlbum.setOnClickListener { clickMoreAlbumPopup() }

        // 初始化相册
        mAdapter.register(
                PhotoBean::class,
                AlbumItemBinder(
                        mSelectedItems,
                        { item, position ->
                            if (view_bottom.visibility == View.GONE) {
                                view_bottom.visibility = View.VISIBLE
                            }
                            // A tap on a photo that is already selected deselects it. Here the
                            // whole grid is rebound, while adding below only rebinds the tapped
                            // cell.
                            if (mSelectedItems.contains(item)) {
                                removeSelectedItem(item)
                                mAdapter.notifyDataSetChanged()
                            } else {
                                val size = mSelectedItems.size
                                val max = mTransBean?.max
                                // With max 9 and nine photos chosen, a tenth tap opens the limit
                                // dialog and leaves the selection unchanged. If max is null, an
                                // Int never equals it, so no cap applies.
                                if (size == max) {
                                    showMaxDialog()
                                    return@AlbumItemBinder
                                }
                                addSelectedItem(item)
                                mAdapter.notifyItemChanged(position)
                            }
                            refreshChoicesCount()
                            val size = mSelectedItems.size
                            val min = mTransBean?.min
                            if (min == null) {
                                throw NullPointerException()
                            } else {
                                // The button turns yellow once the count reaches min, for example
                                // min 3 with three photos chosen, and gray below that.
                                if (size >= min) {
                                    btn_nextStep.setBackgroundResource(R.drawable.sp_btn_yellow_4dp)
                                } else {
                                    btn_nextStep.setBackgroundResource(R.drawable.sp_btn_gray_4dp)
                                }
                            }
                            TrackUtils.onEvent(mContext, "AlbumNext.C")
                        })
        )
        val itemDecoration = SpaceItemDecorator(4).setMargin(2).build()
        rv_album.layoutManager = GridLayoutManager(mContext, 4)
        rv_album.addItemDecoration(itemDecoration)
        rv_album.adapter = mAdapter

        // 已选择
        mSelectedAdapter.register(
                PhotoBean::class,
                SelectedPhotosItemBinder { photoBean, _ ->
                    removeSelectedItem(photoBean)
                    // Removing from the strip rebinds the whole grid so the photo's cell loses its
                    // selected mark, then updates the counter.
                    mAdapter.notifyDataSetChanged()
                    refreshChoicesCount()
                }
        )
        rv_selectedPhotos.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        rv_selectedPhotos.adapter = mSelectedAdapter
    }

    private fun reqPermissions() {
        // Both storage permissions must already be held to skip the runtime request.
        if (AndPermission.hasPermissions(
                        this,
                        arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                )
        ) {
            // 直接获取
            getPhotos()
        } else {
            // 申请权限
            AndPermission.with(this)
                    .runtime()
                    .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .onGranted {
                        getPhotos()
                    }
                    .onDenied {
                        // 拒绝权限请求
                        toast(getString(R.string.rt_req_permission))
                    }
                    .start()
        }
    }

    private fun getPhotos() {
        // 根据日期排序所有图片
        val imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE
        )
        // Only JPEG and PNG rows pass the three-way mime_type selection, and they come newest
        // modification first.
        val selectionArgs = arrayOf("image/jpeg", "image/png", "image/jpg")
        val cursor = contentResolver?.query(
                imgUri, projection, "mime_type=? or mime_type=? or mime_type=?",
                selectionArgs, "date_modified desc ")
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                val bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))
                // Rows without a file path are skipped, so they never reach the grid or any
                // bucket.
                if (imagePath.isNullOrEmpty()) {
                    continue
                }
                addBucket(bucketName ?: "", imagePath)
            }
            cursor.close()
            // Picks the empty or content state once the cursor has been drained and closed.
            if (mItems.isEmpty()) {
                stateLayout.showEmpty()
            } else {
                stateLayout.showContent()
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun addBucket(bucketName: String, imagePath: String) {
        // Creates a bucket the first time a name is seen, then appends the same PhotoBean object
        // to both mItems and that bucket.
        var bucket: PhotoBucketBean? = mBuckets[bucketName]
        if (bucket == null) {
            bucket = PhotoBucketBean(bucketName)
            mBuckets[bucketName] = bucket
        }
        val bean = PhotoBean(imagePath, bucketName)
        mItems.add(bean)
        bucket.images.add(bean)
    }

    private fun addSelectedItem(item: PhotoBean) {
        mSelectedItems.add(item)
        // Scrolls the strip to the newest entry, which sits at the end because add appends.
        rv_selectedPhotos.smoothScrollToPosition(mSelectedItems.size - 1)
        mSelectedAdapter.notifyItemInserted(mSelectedItems.indexOf(item))
    }

    private fun removeSelectedItem(item: PhotoBean) {
        // Expects the item to be in the selection. Callers reach this only for a photo found there
        // or tapped in the strip.
        val removePosition = mSelectedItems.indexOf(item)
        mSelectedItems.removeAt(removePosition)
        mSelectedAdapter.notifyItemRemoved(removePosition)
    }

    private fun setSelectedPhotoNum(num: Int) {
        val max = mTransBean?.max
        // For num 3 and max 9, the text reads "3/9 photos" with only the 3 colored.
        val selectNum = Spanny().append(num.toString(),
                ForegroundColorSpan(ContextCompat.getColor(mContext, R.color._FEDE1F))
        ).append("/$max photos")
        tv_photoNum?.text = selectNum
    }

    private fun nextStep() {
        // A missing min counts as 0, so any selection passes, even an empty one.
        val minPhoto = mTransBean?.min ?: 0
        if (mSelectedItems.size < minPhoto) {
            showMinDialog()
            return
        }
        // Stores the selection in the bean before handing the bean to the preview screen.
        mTransBean?.imagePaths = mSelectedItems
        PreviewActivity.start(mContext, mTransBean)
    }

    private fun showMinDialog() {
        // The message is formatted with the bean's min. The dialog logs one tracking event when
        // shown and another when OK is pressed.
        val dialog = MessageDialog(mContext, getString(R.string.rt_min_choice_photos, mTransBean?.min))
                .setOnOkButtonClickListener { TrackUtils.onEvent(mContext, "Minlimit.C") }
        dialog.show()
        TrackUtils.onEvent(mContext, "Minlimit.IM")
    }

    private fun showMaxDialog() {
        val dialog = MessageDialog(mContext, getString(R.string.rt_max_choice_photos, mTransBean?.max))
                .setOnOkButtonClickListener { TrackUtils.onEvent(mContext, "Maxlimit.C") }
        dialog.show()
        TrackUtils.onEvent(mContext, "Maxlimit.IM")
    }

    private fun clickMoreAlbumPopup() {
        // Toggles between showing and hiding, based on whether the popup is currently on screen.
        if (mAlbumPopup?.isShowing == true) {
            hideMoreAlbumPopup()
        } else {
            showMoreAlbumPopup()
        }
    }

    private fun showMoreAlbumPopup() {
        // Built once, on first open. An "All" bucket holding the photos in mItems at that moment
        // comes first, then every grouped bucket in the map's iteration order.
        if (mAlbumPopup == null) {
            val data = ArrayList<PhotoBucketBean>()
            val photoBucketBean = PhotoBucketBean("All")
            photoBucketBean.images.addAll(mItems)
            data.add(photoBucketBean)
            mBuckets.forEach { (_, bucket) ->
                data.add(bucket)
            }
            // Choosing a bucket replaces the grid's contents with that bucket's photos and leaves
            // the selection as it is.
            mAlbumPopup = AlbumPopup(mContext, data) { bucket, index ->
                mItems.clear()
                val images = bucket.images
                mItems.addAll(images)
                mAdapter.notifyDataSetChanged()
            }
        }
        // Dismissing the popup by any route plays the arrow's hide animation through
        // hideMoreAlbumPopup.
        mAlbumPopup?.setOnDismissListener {
            hideMoreAlbumPopup()
        }
        val toolbarTitle: TextView? = findViewById(R.id.toolbar_title)
        // Anchors the list under the toolbar title and turns the arrow with the show animation.
        mAlbumPopup?.showAsDropDown(toolbarTitle, 0, 0)
        val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.anim_album_arrow)
        iv_arrow.startAnimation(anim)
    }

    private fun hideMoreAlbumPopup() {
        if (mAlbumPopup?.isShowing!!) {
            mAlbumPopup?.dismiss()
        }
        val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.anim_album_arrow_hide)
        iv_arrow.startAnimation(anim)
    }

    private fun refreshChoicesCount() {
        // Only the counter text is refreshed here.
        val choicesCount = mSelectedItems.size
        setSelectedPhotoNum(choicesCount)
    }

}
