/*
 * Lets the user review the pictures of a TransBean, crop one or swap it for another, and then
 * either save a video or hand the bean back to the caller. The same imagePaths fill two horizontal
 * lists, a paged large view and a thumbnail strip. The companion's mSelectedPosition keeps the two
 * in step: the pager listener and thumbnail clicks update it before refreshing the strip. Cropping
 * and replacing run in other activities, and onActivityResult writes their output into the
 * matching item of both lists. The bean must arrive in the launching intent, or the screen closes
 * at once.
 */
package com.solnevik.rhythm.ui.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.beans.TransBean
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.ui.choice.ChoicePicActivity
import com.solnevik.rhythm.ui.save.SaveVideoActivity
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.utils.TrackUtils
import com.solnevik.rhythm.widgets.PagerRecyclerView
import com.solnevik.rhythm.widgets.Toolbar1

import me.drakeet.multitype.MultiTypeAdapter

class EditImagesActivity : BaseActivity() {


    private var mTransBean: TransBean? = null
    /**
     * Both item lists are filled from imagePaths in the same order, so an index names the same
     * picture in each.
     */
    private val mChangePicItems: MutableList<Any> = mutableListOf()
    private val mChangePicAdapter = MultiTypeAdapter(mChangePicItems)
    private val mShowPicItems: MutableList<Any> = mutableListOf()
    private val mShowPicAdapter = MultiTypeAdapter(mShowPicItems)
    /**
     * -1 means no replacement is pending. changePic sets it before ChoicePicActivity opens, and
     * its result reads it.
     */
    private var mChangePicPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_images)
        // A missing extra leaves mTransBean null, and initView is then skipped because later code
        // dereferences the bean with !!.
        mTransBean = intent.getSerializableExtra(TRANS_BEAN) as TransBean?
        if (mTransBean == null) {
            toast(getString(R.string.rt_trans_bean_is_null))
            finish()
            return
        }
        initView()
    }

    private fun initView() {
        findViewById<Toolbar1>(R.id.toolbar)
            .apply {
                setOnBackClickListener {
                    finish()
                }
                getToolbarRightBtn().text = getString(R.string.rt_save)
                getToolbarRightBtn().visibility = View.VISIBLE
                getToolbarRightBtn().setOnClickListener {
                    saveVideo()
                    TrackUtils.onEvent(mContext,"PrecastSave.C")
                }
            }

        findViewById<ImageView>(R.id.iv_play)
            .setOnClickListener {
                // Returns the bean, with any crops or replacements, to whoever launched this
                // screen through start, under RESULT_OK.
                setResult(Activity.RESULT_OK, Intent().putExtra(TRANS_BEAN, mTransBean))
                finish()
                TrackUtils.onEvent(mContext,"Precast.C")
            }

        initRv()
    }

    private fun initRv() {

        mChangePicAdapter.register(
            PhotoBean::class,
            ChangePicItemBinder(mTransBean!!.isSquare()!!) {
                changePic(it)
                TrackUtils.onEvent(mContext,"replace.C")
            })
        findViewById<PagerRecyclerView>(R.id.rv_changePic)
            .apply {
                mChangePicItems.addAll(mTransBean?.imagePaths!!)
                val linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                layoutManager = linearLayoutManager
                adapter = mChangePicAdapter
                // A page change scrolls the strip to the same index and makes it the selected
                // thumbnail. notifyDataSetChanged rebinds every thumbnail so the old one loses its
                // highlight.
                addOnPagerChangeListener { pos, _ ->
                    this@EditImagesActivity.findViewById<RecyclerView>(R.id.rv_showPics).scrollToPosition(pos)
                    mSelectedPosition = pos
                    mShowPicAdapter.notifyDataSetChanged()
                }
            }

        mShowPicAdapter.register(
            PhotoBean::class,
            ShowPicItemBinder { position: Int, photoBean: PhotoBean, isEdit: Boolean ->
                if (isEdit) {
                    cropPic(position, photoBean)
                    TrackUtils.onEvent(mContext,"edit.C")
                } else {
                    findViewById<PagerRecyclerView>(R.id.rv_changePic).scrollToPosition(position)
                    mSelectedPosition = position
                    mShowPicAdapter.notifyDataSetChanged()
                }
                TrackUtils.onEvent(mContext,"Switchmaterial.C")
            })
        findViewById<RecyclerView>(R.id.rv_showPics)
            .apply {
                mShowPicItems.addAll(mTransBean?.imagePaths!!)
                val linearLayoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
                layoutManager = linearLayoutManager
                adapter = mShowPicAdapter
            }
    }

    private fun changePic(position: Int) {
        mChangePicPosition = position
        // The index is kept because the chosen picture only arrives later, in onActivityResult
        // with ChoicePicActivity.REQ_CODE.
        ChoicePicActivity.start(mContext)
    }

    private fun cropPic(position: Int, photoBean: PhotoBean) {
        val path = photoBean.path
        val width = photoBean.assetWidth
        val height = photoBean.assetHeight
        val isSquare = mTransBean!!.isSquare()!!
        // CropActivity gets the index, the source path, its stored size and the square flag. It
        // sends the index back in POSITION so the result can find its item.
        CropActivity.start(mContext, position, path, width, height, isSquare)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled runs, and runs that returned no data, change nothing.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // cropped picture
            CropActivity.REQ_CODE -> {
                val outPath = data.getStringExtra(CropActivity.OUTPUT_PATH)
                val position = data.getIntExtra(CropActivity.POSITION, -1)
                LogUtils.d("outPath ---> $outPath || position ---> $mChangePicPosition")

                // -1 is the default when POSITION is missing, and such a result is dropped.
                if (position == -1) {
                    return
                }
                (mChangePicItems[position] as PhotoBean).cropPath = outPath
                (mShowPicItems[position] as PhotoBean).cropPath = outPath
                mChangePicAdapter.notifyItemChanged(position)
                mShowPicAdapter.notifyItemChanged(position)
            }
            // replacement picture chosen
            ChoicePicActivity.REQ_CODE -> {
                // With no stored index there is no item to replace.
                if (mChangePicPosition == -1) {
                    return
                }
                val photoBean = data.getSerializableExtra(ChoicePicActivity.DATA) as PhotoBean?
                if (photoBean != null) {
                    (mChangePicItems[mChangePicPosition] as PhotoBean).let {
                        it.path = photoBean.path
                        // Clearing cropPath keeps an earlier crop from staying attached to a
                        // different picture.
                        it.cropPath = null
                    }
                    (mShowPicItems[mChangePicPosition] as PhotoBean).let {
                        it.path = photoBean.path
                        it.cropPath = null
                    }
                    mChangePicAdapter.notifyItemChanged(mChangePicPosition)
                    mShowPicAdapter.notifyItemChanged(mChangePicPosition)
                    // Also written into imagePaths so the saved or returned TransBean holds the
                    // new picture, and a later crop of it.
                    mTransBean?.imagePaths?.set(mChangePicPosition, mChangePicItems[mChangePicPosition])
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // mSelectedPosition lives in the companion and outlives this instance, so it is reset here
        // for the next screen to start on the first picture.
        mSelectedPosition = 0
    }

    private fun saveVideo() {
        SaveVideoActivity.start(mContext, mTransBean)
    }

    companion object {

        const val REQ_CODE = 10001
        /**
         * Index of the selected picture. ShowPicItemBinder reads it directly while binding, which
         * is why it is shared rather than passed in.
         */
        var mSelectedPosition = 0

        /**
         * The cast requires an Activity context, and the caller receives the result under
         * REQ_CODE.
         */
        fun start(context: Context, transBean: TransBean?) {
            val intent = Intent(context, EditImagesActivity::class.java).apply {
                putExtra(TRANS_BEAN, transBean)
            }
            (context as Activity).startActivityForResult(intent, REQ_CODE)
        }
    }

}
