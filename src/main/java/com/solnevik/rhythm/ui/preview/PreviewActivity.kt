/*
 * Previews a Lottie animation built from a TransBean's json file and image paths, with the bean's
 * audio looping under it. onCreate reads the bean from the intent, sizes the view and shows the
 * total time, then initLottie parses the json and pads the image list with fillImages; on success
 * it starts the audio and the animation together. A Timer polls the MediaPlayer every half second
 * to drive the progress text and seek bar. pause and resume switch the animation, player and timer
 * together, and onDestroy releases them.
 */
package com.solnevik.rhythm.ui.preview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import com.airbnb.lottie.ImageAssetDelegate
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieImageAsset
import com.airbnb.lottie.LottieListener
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.beans.TransBean
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.ui.edit.EditImagesActivity
import com.solnevik.rhythm.ui.save.SaveVideoActivity
import com.solnevik.rhythm.utils.DensityUtils
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.utils.LottieUtils
import com.solnevik.rhythm.utils.TimeUtils
import com.solnevik.rhythm.utils.TrackUtils
import com.solnevik.rhythm.widgets.dialog.MessageAlertDialog
import kotlinx.android.synthetic.main.activity_priview.*
import java.io.File
import java.io.FileInputStream
import java.util.Timer
import java.util.TimerTask

class PreviewActivity : BaseActivity() {

    private var mTransBean: TransBean? = null
    /**
     * Replaced in playAudio, which releases the earlier player first; null when the bean has no
     * audio path.
     */
    internal var mPlayer: MediaPlayer? = null
    private var mDrawable: LottieDrawable? = null
    /**
     * Read by the play button to choose between pause and resume; set true once playback starts.
     */
    private var mIsPlaying = false
    /**
     * The single timer that updates progress; startTimer replaces it and pause cancels it.
     */
    private var mTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_priview)
        TrackUtils.onEvent(mContext, "Preview.IM")
        mTransBean = intent.getSerializableExtra(TRANS_BEAN) as TransBean
        if (this.mTransBean == null) {
            this.toast(getString(R.string.rt_trans_bean_is_null))
            finish()
            return
        }
        initView()
        initLottie()
    }

    private fun initView() {
        resetWH()
        setTime()
        iv_back.setOnClickListener {
            onBackPressed()
        }
        btn_save.setOnClickListener {
            saveVideo()
            TrackUtils.onEvent(mContext, "Save.C")
        }
        iv_play.setOnClickListener {
            if (mIsPlaying)
                pause()
            else
                resume()
            TrackUtils.onEvent(mContext, "play.C")
        }
        tv_amend.setOnClickListener {
            EditImagesActivity.start(mContext, mTransBean)
            TrackUtils.onEvent(mContext, "Amend.C")
        }
    }

    /**
     * A bean that reports non-square gets a fixed 238 x 438 dp view; a square bean, or a null one
     * (null == false is false), gets a height equal to the layout's width.
     */
    private fun resetWH() {
        val layoutParams = lottieView.layoutParams
        if (mTransBean?.isSquare() == false) {
            layoutParams.width = DensityUtils.dp2px(mContext, 238f)
            layoutParams.height = DensityUtils.dp2px(mContext, 438f)
        } else {
            layoutParams.height = layoutParams.width
        }
        lottieView.layoutParams = layoutParams
    }

    private fun setTime() {
        // TimeUtils formats the template time after it is truncated to Int.
        mTransBean?.tempBean?.apply {
            val time = this.time
            tv_total.text = TimeUtils.format(time.toInt())
        }

    }

    /**
     * Runs from onCreate and again from onActivityResult. A null or empty image list only shows a
     * toast, so no drawable is built and nothing plays.
     */
    private fun initLottie() {
        val imagePaths = mTransBean?.imagePaths
        if (imagePaths == null || imagePaths.isEmpty()) {
            toast(getString(R.string.rt_images_is_null))
            return
        }
        // Each call builds a new drawable and overwrites mDrawable.
        mDrawable = LottieDrawable()
        mDrawable?.let {
            val task = LottieCompositionFactory.fromJsonInputStream(
                FileInputStream(File(mTransBean?.jsonPath)),
                null
            )
            // Lottie asks for each image asset by file name, and LottieUtils resolves it from
            // imagePaths at the asset's own width and height.
            it.setImageAssetDelegate(object : ImageAssetDelegate {
                override fun fetchBitmap(asset: LottieImageAsset): Bitmap? {
                    val fileName = asset.fileName
                    return LottieUtils.getBitmap(fileName, imagePaths, asset.width, asset.height)
                }
            })
            // Lottie calls a listener at once, and again from its own notice, when the json is
            // parsed before the listener is added: each task is handled once.
            var handled = false
            task.addFailureListener(object : LottieListener<Throwable> {
                override fun onResult(e: Throwable) {
                    if (handled) return
                    handled = true
                    e.printStackTrace()
                    toast(R.string.rt_lottie_json_error)
                    // After a json error the save, amend and play buttons stay disabled.
                    setSaveEnable(false)
                }
            })
            task.addListener(object : LottieListener<LottieComposition> {
                override fun onResult(composition: LottieComposition) {
                    if (handled) return
                    handled = true
                    val imagesAssets = composition.images
                    val realImageSize = composition.images.size
                    // fillImages pads the list before the check, so the check fails only when
                    // there are more images than assets. For example, 3 images and 5 assets become
                    // 5 and play; 6 images and 5 assets show a toast and nothing starts.
                    fillImages(imagePaths, realImageSize, imagesAssets)
                    if (realImageSize != imagePaths.size) {
                        toast("image size not correct")
                        LogUtils.d("needImageSize == $realImageSize")
                        LogUtils.d("realImageSize == ${imagePaths.size}")
                        return
                    }
                    LogUtils.d("images size == ${composition.images.size}")
                    //播放音频
                    playAudio(mTransBean?.audioPath)
                    // Setting lottieView as the callback makes the drawable's invalidations redraw
                    // that view.
                    it.composition = composition
                    it.callback = lottieView
                    // The animation loops without end.
                    it.repeatCount = LottieDrawable.INFINITE
                    lottieView.setImageDrawable(it)
                    it.start()
                    iv_play.setImageResource(R.drawable.icon_suspend)
                    // Set as soon as the animation starts, even though the audio may still be
                    // preparing.
                    mIsPlaying = true
                }
            })
        }
    }

    /**
     * Each element of imagePaths is cast to PhotoBean, so any other element type throws
     * ClassCastException.
     */
    private fun fillImages(
        imagePaths: MutableList<Any>,
        realImageSize: Int,
        imagesAssets: MutableMap<String, LottieImageAsset>
    ) {
        if (imagePaths.size < realImageSize) {
            val diff = realImageSize - imagePaths.size
            var index = 0
            // Padding repeats the list in order because appended copies extend the sequence. For
            // example, [A, B] with 5 assets becomes [A, B, A, B, A]; index never reaches the
            // growing size, so the reset does not trigger here.
            for (i in 0 until diff) {
                if (index == imagePaths.size) index = 0
                imagePaths.add((imagePaths[index++] as PhotoBean).copy())
            }
        }
        // Each asset, by its position in the map's values, stamps its width and height onto the
        // bean at the same position.
        imagesAssets.values.forEach {
            val bean = imagePaths[imagesAssets.values.indexOf(it)] as PhotoBean
            bean.assetWidth = it.width
            bean.assetHeight = it.height
        }

    }

    private fun playAudio(audioPath: String?) {
        // With no audio path the animation plays alone, and the progress timer is never started.
        if (audioPath.isNullOrEmpty()) return
        // The player of an earlier animation is released before a new one takes its place.
        mPlayer?.release()
        val player = MediaPlayer()
        player.reset()
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                // Converts the duration from milliseconds to whole seconds: 95,400 ms gives a seek
                // bar max of 95.
                val total = player.duration / 1000
                seekBar_audio.max = total
                startTimer()
                player.start()
                mIsPlaying = true
            }
        })
        player.setDataSource(audioPath)
        // Preparation runs asynchronously, so the timer and playback begin only in onPrepared.
        player.prepareAsync()
        player.isLooping = true
        mPlayer = player
    }

    private fun startTimer() {
        // A new Timer is built on every start because a cancelled java.util.Timer cannot schedule
        // tasks again; an earlier one is cancelled so only one updates the progress.
        mTimer?.cancel()
        val timer = Timer()
        // The first tick comes after 500 ms, then every 500 ms on the timer's own thread, which is
        // why the views are updated through runOnUiThread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // Position in whole seconds. The label shows one more than the seek bar: 1,200
                    // ms gives progress 1 and the label formats 2.
                    val currentProgress = mPlayer?.currentPosition?.div(1000) ?: 0
                    tv_progress.text = TimeUtils.format(currentProgress + 1)
                    seekBar_audio.progress = currentProgress
                }
            }
        }, 500, 500)
        mTimer = timer
    }

    private fun pause() {
        // Cancelling here stops progress updates; resume builds a fresh timer through startTimer.
        mTimer?.cancel()
        iv_play.setImageResource(R.drawable.icon_play)
        mDrawable?.pauseAnimation()
        mPlayer?.pause()
        mIsPlaying = false
    }

    private fun resume() {
        startTimer()
        iv_play.setImageResource(R.drawable.icon_suspend)
        mDrawable?.resumeAnimation()
        mPlayer?.start()
        mIsPlaying = true
    }

    /**
     * Leaving the screen pauses animation, audio and timer together, and the play button shows
     * play again.
     */
    override fun onPause() {
        super.onPause()
        pause()
    }



    private fun saveVideo() {
        SaveVideoActivity.start(mContext, mTransBean)
    }

    /**
     * The player is released, the composition is cleared and the timer is stopped, so no tick
     * touches the views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPlayer?.release()
        mDrawable?.clearComposition()
        mDrawable?.let {
            lottieView.clearAnimation()
        }
        mTimer?.cancel()
    }

    /**
     * Back never exits directly: only the gray button in the confirm dialog finishes the screen,
     * and the yellow one has an empty action.
     */
    override fun onBackPressed() {
        MessageAlertDialog(mContext)
            .setMessage(getString(R.string.rt_exit_editor))
            .setOnYellowButtonClickListener(getString(R.string.rt_think_again)) {}
            .setOnGrayButtonClickListener(getString(R.string.rt_sure_exit)) {
                this.finish()
            }
            .show()
    }

    /**
     * Called only on a json parse failure, so the user cannot save, amend or play a composition
     * that failed to load.
     */
    private fun setSaveEnable(enable: Boolean) {
        btn_save.isEnabled = enable
        tv_amend.isEnabled = enable
        iv_play.isEnabled = enable
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result that carries an edited bean under TRANS_BEAN replaces the current one and
        // rebuilds the animation.
        if (requestCode == EditImagesActivity.REQ_CODE && data != null) {
            mTransBean = data.getSerializableExtra(TRANS_BEAN) as TransBean
            initLottie()
        }
    }

    companion object {
        /**
         * A null bean shows a toast and launches nothing. A bean with a prefix video opens
         * PreviewVideoPrefixActivity instead, and either screen receives the bean under
         * TRANS_BEAN.
         */
        fun start(context: Context, transBean: TransBean? = null) {
            if (transBean == null) {
                context.toast(context.getString(R.string.rt_trans_bean_is_null))
                return
            }
            val clazz = if (transBean.hasPrefixVideo())
                PreviewVideoPrefixActivity::class.java
            else
                PreviewActivity::class.java
            val intent = Intent(context, clazz)
            intent.putExtra(TRANS_BEAN, transBean)
            context.startActivity(intent)
        }
    }
}
