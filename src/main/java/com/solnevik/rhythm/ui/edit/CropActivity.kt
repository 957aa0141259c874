/*
 * Lets the user crop one image to a fixed aspect ratio and returns the cropped file to the caller.
 * start launches this screen for a result, passing the slot position, the input path, the asset
 * size and the square flag. onCreate reads these extras and finishes at once if the position or
 * path is missing. Otherwise it sizes the crop view and points uCrop at the input file and at a
 * per-position PNG in the cache directory. Tapping save runs crop, which on success sets RESULT_OK
 * with OUTPUT_PATH and POSITION and then finishes, so callers match REQ_CODE in their result
 * handler.
 */
package com.solnevik.rhythm.ui.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.yalantis.ucrop.callback.BitmapCropCallback
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.utils.DensityUtils
import com.solnevik.rhythm.utils.DownloadUtils
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.utils.TrackUtils

import kotlinx.android.synthetic.main.activity_crop.*

import java.io.File

/**
 * Describe: 裁切
 */
class CropActivity : BaseActivity() {

    companion object {
        const val REQ_CODE = 1111
        const val POSITION = "position"
        const val INPUT_PATH = "input_path"
        const val OUTPUT_PATH = "output_path"

        /**
         * context must be an Activity, because the cast throws ClassCastException for any other
         * Context.
         */
        fun start(context: Context, position: Int, inputPath: String, assetWidth: Int, assetHeight: Int, isSquare: Boolean) {
            val intent = Intent(context, CropActivity::class.java)
            intent.putExtra(POSITION, position)
            intent.putExtra(INPUT_PATH, inputPath)
            // These keys are plain string literals that onCreate reads back, so a change to one
            // side must be made on both.
            intent.putExtra("assetWidth", assetWidth)
            intent.putExtra("assetHeight", assetHeight)
            intent.putExtra("isSquare", isSquare)
            (context as Activity).startActivityForResult(intent, REQ_CODE)
        }
    }

    var mPosition = -1
    private var mInputPath: String? = null
    private var mOutputPath: String? = null

    /**
     * Defaults of 1 give a 1:1 crop ratio when the size extras are absent.
     */
    private var mAssetWidth = 1
    private var mAssetHeight = 1
    private var mIsSquare = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        mPosition = intent.getIntExtra(POSITION, -1)
        mInputPath = intent.getStringExtra(INPUT_PATH)
        mAssetWidth = intent.getIntExtra("assetWidth", 1)
        mAssetHeight = intent.getIntExtra("assetHeight", 1)
        mIsSquare = intent.getBooleanExtra("isSquare", false)

        // -1 is also the getIntExtra default, so a missing position is treated the same as a
        // passed -1.
        if (mPosition == -1 || mInputPath.isNullOrEmpty()) {
            finish()
            return
        }
        resetWH()
        initView()
        val mInputUri = Uri.fromFile(File(mInputPath))
        // The name depends only on the position: position 3 gives "3-crop.png", so cropping the
        // same slot again overwrites the earlier result.
        mOutputPath = DownloadUtils.getCacheDir() + mPosition + "-crop.png"
        val mOutputUri = Uri.fromFile(File(mOutputPath))

        uCropView.cropImageView.setImageUri(mInputUri, mOutputUri)
        // For example, a 1080x1920 asset gives a target ratio of 0.5625.
        uCropView.overlayView.targetAspectRatio = mAssetWidth.toFloat() / mAssetHeight
        LogUtils.d("mAssetWidth == $mAssetWidth ---- mAssetHeight == $mAssetHeight")

    }

    private fun resetWH() {
        val layoutParams = uCropView.layoutParams
        if (mIsSquare) {
            // Square mode uses 375dp on both sides; otherwise the view is 300x534dp, close to
            // 9:16.
            layoutParams.width = DensityUtils.dp2px(mContext, 375F)
            layoutParams.height = layoutParams.width
        } else {
            layoutParams.width = DensityUtils.dp2px(mContext, 300F)
            layoutParams.height = DensityUtils.dp2px(mContext, 534F)
        }
        uCropView.layoutParams = layoutParams
    }

    private fun initView() {
        toolbar.setOnBackClickListener {
            finish()
        }
        toolbar.getToolbarRightBtn().run {
            text = getString(R.string.rt_save)
            visibility = View.VISIBLE
            setOnClickListener {
                crop()
                TrackUtils.onEvent(mContext, "Saveedit.C")
            }
        }

    }

    private fun crop() {
        // deleteOnExit only marks the file for deletion when the JVM exits; it does not remove the
        // file now.
        File(mOutputPath).deleteOnExit()
        // With PNG, Bitmap compression ignores the quality value of 90.
        uCropView.cropImageView.cropAndSaveImage(Bitmap.CompressFormat.PNG, 90, object : BitmapCropCallback {
            override fun onBitmapCropped(resultUri: Uri, offsetX: Int, offsetY: Int, imageWidth: Int, imageHeight: Int) {
                // setResult and finish are posted to the main thread whichever thread runs the
                // callback.
                runOnUiThread {
                    val intent = Intent()
                    intent.putExtra(OUTPUT_PATH, resultUri.path)
                    intent.putExtra(POSITION, mPosition)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            override fun onCropFailure(t: Throwable) {
                // On failure no result is set and the screen stays open, so the user can retry;
                // backing out gives the caller RESULT_CANCELED.
                dismissLoading()
                toast(this@CropActivity, "onCropFailure")
            }
        })

    }

}
