/*
 * Renders a Lottie animation frame by frame into a video with an audio track, then opens the share
 * screen. onCreate reads a TransBean from the intent and shows the first image as a cover.
 * initLottie parses the animation json, and once the composition is set on a LottieDrawable,
 * startGenVideo runs on a single background thread. That thread draws each frame into a bitmap of
 * the target size, writes it to FFmpegEncoder, updates progress on the UI, and then either muxes a
 * prefix video in front or goes straight to genSuccess. Most failure paths end in genError.
 */
package com.solnevik.rhythm.ui.save

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieListener
import com.bumptech.glide.Glide
import com.solnevik.rhythm.FFmpegEncoder
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.beans.TransBean
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.ui.share.ForeignShareActivity
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.utils.LottieUtils
import kotlinx.android.synthetic.main.activity_save_video.*
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors

class SaveVideoActivity : BaseActivity() {
    /**
     * Created in initLottie, where it gets the image delegate and the composition; the encoding
     * thread then sets its frames and draws it.
     */
    private var mDrawable: LottieDrawable? = null
    /**
     * Read from the TRANS_BEAN extra; the encoding thread writes videoOutPath and createTime into
     * it before it is passed on to ForeignShareActivity.
     */
    private var mTransBean: TransBean? = null

    override fun onBackPressed() {
        // Back is ignored while the video is being generated
    }

    companion object {
        /**
         * A null bean only shows a toast and starts nothing; otherwise the bean travels as a
         * Serializable extra under TRANS_BEAN.
         */
        fun start(context: Context, transBean: TransBean? = null) {
            if (transBean == null) {
                context.toast(context.getString(R.string.rt_trans_bean_is_null))
                return
            }
            val intent = Intent(context, SaveVideoActivity::class.java)
            intent.putExtra(TRANS_BEAN, transBean)
            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_video)

        // Must be set before initView and initLottie, which both dereference it with !!.
        mTransBean = intent.getSerializableExtra(TRANS_BEAN) as TransBean?
        if (mTransBean == null) {
            toast(getString(R.string.rt_trans_bean_is_null))
            finish()
            return
        }
        LogUtils.d(FFmpegEncoder.getVersion())
        LogUtils.d(FFmpegEncoder.listAllCodec())
        initView()
        initLottie()
    }

    private fun initView() {
        resetWH()
        mTransBean?.let {
            // The first image is shown as the cover; without one there is no cover (initLottie
            // ends the screen).
            val path = (it.imagePaths?.getOrNull(0) as PhotoBean?)?.path
            Glide.with(this).load(path).into(iv_saveVideo)
        }


    }

    /**
     * Only switches the cover view to square when isSquare() is true and never switches it back; a
     * null result from isSquare() throws.
     */
    private fun resetWH() {

        //是否是1:1
        if (mTransBean!!.isSquare()!!) {
            iv_saveVideo.isSquare(true)
        }

    }

    private fun initLottie() {
        mDrawable = LottieDrawable()
        val imagePaths = mTransBean?.imagePaths
        // With no images, no composition is loaded and generation never starts: an error.
        if (imagePaths.isNullOrEmpty()) {
            genError()
            return
        }
        // The json is parsed asynchronously with a null cache key, so each screen parses its own
        // composition.
        val fileInputStream = FileInputStream(File(mTransBean?.jsonPath))
        val fromJsonInputStream = LottieCompositionFactory.fromJsonInputStream(fileInputStream, null)
        // Each image asset in the animation is filled from the user's images via
        // LottieUtils.getBitmap, sized to the asset's width and height.
        mDrawable?.setImageAssetDelegate(ImageAssetDelegate { asset ->
            val fileName = asset.fileName
            LottieUtils.getBitmap(fileName, imagePaths, asset.width, asset.height)
        })
        fromJsonInputStream.addListener(LottieListener<LottieComposition> { result ->
            // Lottie calls the listener twice when the json is parsed before it is added; the
            // video is generated once (two encodings at a time crash the encoder).
            if (mDrawable?.setComposition(result) != true) return@LottieListener
            mDrawable?.callback = iv_saveVideo
            try {
                // Only exceptions thrown while starting the encoding thread reach this catch;
                // failures on the thread itself take their own paths.
                startGenVideo(result, (imagePaths[0] as PhotoBean).path)


            } catch (e: Exception) {
                e.printStackTrace()
                genError()
            }

        })
        // A json that fails to parse ends the screen (once: the listener can be called twice).
        fromJsonInputStream.addFailureListener { if (!isFinishing) genError() }


    }


    /**
     * The start time is captured on the worker thread and later reported by genSuccess in whole
     * seconds.
     */
    private fun startGenVideo(composition: LottieComposition, cover: String) {
        val excutor = Executors.newSingleThreadExecutor()
        excutor.execute {

            val time = System.currentTimeMillis()

            if (mDrawable == null) {
                LogUtils.d("drawable is null")
                return@execute
            }
            val drawable = mDrawable!!

            // The composition's own size in pixels; parseBitmap scales from this to the target
            // width and height.
            val bounds = composition.bounds
            val frameW = bounds.right - bounds.left
            val frameH = bounds.bottom - bounds.top
            val density = resources.displayMetrics.density

            //目标视频的宽和高
            val width = mTransBean!!.tempBean!!.width
            val height = mTransBean!!.tempBean!!.height

            val encoder = FFmpegEncoder()

            val audioPath = mTransBean?.audioPath
            if (audioPath.isNullOrEmpty()) {
                LogUtils.d("audioPath is null")
                genError()
                return@execute
            }
            // The output name is the temp directory plus a generated name; it is stored in
            // videoOutPath before encoding so the share screen gets it unless muxing replaces it.
            val videoPath = mTransBean?.saveTempVideoDir + LottieUtils.createVideoName()

            if (videoPath.isEmpty()) {
                genError()
                return@execute
            }
            val prefixVideoPath = mTransBean!!.prefixVideoPath
            mTransBean?.videoOutPath = videoPath
            mTransBean?.createTime = System.currentTimeMillis()

            File(videoPath).deleteOnExit()

            LogUtils.d("audio path = $audioPath")
            LogUtils.d("video path = $videoPath")
            LogUtils.d("prefix video path = $prefixVideoPath")

            val videoDuration = mTransBean?.tempBean?.time?.toLong()
            if (videoDuration == null) {
                toast(R.string.rt_duration_is_null)
                return@execute
            }

            // The encoder must be initialized before any writeFrame call and freed after the last
            // one, which is the order below.
            encoder.init(audioPath, prefixVideoPath, videoPath, width, height, videoDuration)


            // Frames 0 through max are rendered inclusive, so a max of 149 gives 150 frames; min
            // is only logged.
            val max = drawable.maxFrame.toInt()
            val min = drawable.minFrame.toInt()
            LogUtils.d("max == $max ---- min == $min")
            // A zero max frame means there is nothing to render: an error. Returning here also keeps
            // setProgressText from dividing by zero.
            if (max == 0) {
                encoder.free()
                genError()
                return@execute
            }
            var bitmap: Bitmap
            // The progress range 0..max matches the loop index, so the last frame fills the bar.
            iv_saveVideo.setMax(max)

            for (i in 0..max) {
                drawable.setFrame(i)
                // Each frame gets a new bitmap at the target size.
                bitmap = parseBitmap(drawable, frameW, frameH, density)
                val ret = encoder.writeFrame(bitmap)
                LogUtils.d("ret == $ret ---- frame index == $i")
                iv_saveVideo.setProgress(i)
                setProgressText(i, max)


            }
            encoder.free()
            // A template video goes before the animation, as PreviewVideoPrefixActivity plays them.
            if (mTransBean!!.hasPrefixVideo()) startMuxer(prefixVideoPath!!, videoPath, time) else genSuccess(time)

        }
        // Its thread ends once the video is made.
        excutor.shutdown()
    }

    private fun startMuxer(prefixVideoPath: String, videoPath: String, startTime: Long) {
        // A fixed file name in the temp directory, so each muxing run overwrites the last one;
        // videoOutPath then points to the muxed file instead of the encoded one.
        val muxerVideoPath = mTransBean!!.saveTempVideoDir + "muxer.mp4"
        LogUtils.d("muxerVideoPath == $muxerVideoPath")
        FFmpegEncoder.muxing(prefixVideoPath, videoPath, muxerVideoPath)
        mTransBean!!.videoOutPath = muxerVideoPath
        genSuccess(startTime)
    }

    /**
     * Runs on the encoding thread; 12 500 ms of work logs as 12 because of integer division.
     */
    private fun genSuccess(time: Long) {
        val currentTime = System.currentTimeMillis()
        val duration = (currentTime - time) / 1000
        LogUtils.d("time == $duration")
        ForeignShareActivity.start(mContext, mTransBean)
        finish()

    }


    private fun genError() {
        // Also called from the encoding thread; the toast needs the main thread.
        runOnUiThread {
            toast(getString(R.string.rt_gen_video_error))
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setProgressText(i: Int, max: Int) {
        // Integer percent: i = 75 with max = 150 gives 50, and the last frame (i == max) gives
        // 100.
        val progress = i * 100 / max
        LogUtils.d("progress ----> $progress")
        runOnUiThread {
            tv_saveProgress.text = "$progress%"
        }
    }

    /**
     * Draws the drawable's current frame into a new ARGB_8888 bitmap of the target video size.
     */
    private fun parseBitmap(drawable: LottieDrawable, frameW: Int, frameH: Int, density: Float):  Bitmap {
        val frameW_ = frameW.toFloat()
        val frameH_ = frameH.toFloat()
        val videoWidth = mTransBean!!.tempBean!!.width
        val videoHeight = mTransBean!!.tempBean!!.height

        val bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Each axis is scaled separately, so a 540×960 composition drawn into 1080×1920 scales by
        // 2 on both axes, while a different aspect ratio stretches the frame.
        canvas.scale(videoWidth / frameW_, videoHeight / frameH_)
        drawable.draw(canvas)
        return bitmap
    }


}
