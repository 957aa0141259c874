/*
 * Plays a prefix video and then, when it ends, a Lottie animation built from the user's chosen
 * images with background audio, all under one play button and one progress bar. Both the video
 * preparation callback and the Lottie parse callback call startPlay, which runs only once both
 * have finished. Video completion hands off to the animation and audio, and the animation's end
 * resets the controls and marks playback complete. A half-second timer maps the video position,
 * then the audio position offset by the video length, onto one seek bar.
 */
package com.solnevik.rhythm.ui.preview

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieImageAsset
import com.solnevik.lib_ijkplayer.IjkVideoView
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
import com.solnevik.rhythm.widgets.DontDragSeekBar
import com.solnevik.rhythm.widgets.dialog.MessageAlertDialog

import java.io.File
import java.io.FileInputStream
import java.util.Timer
import java.util.TimerTask

class PreviewVideoPrefixActivity : BaseActivity() {

    /**
     * Created in code and added to the container only when the animation first plays.
     */
    private lateinit var mLottieImageView: ImageView
    private lateinit var mVideoView: IjkVideoView
    private var mTransBean: TransBean? = null
    private var mLottieDrawable: LottieDrawable? = null

    /**
     * Created each time the animation phase starts; stays null until then.
     */
    internal var mAudioPlayer: MediaPlayer? = null

    /**
     * Together with mLottieTaskPrepared, gates startPlay, so whichever callback finishes second
     * starts playback.
     */
    private var mVideoPrepared = false
    private var mLottieTaskPrepared = false

    /**
     * Whole seconds from the prepared player; it also offsets the audio position on the progress
     * bar.
     */
    internal var mVideoDuration: Long = 0
    private var mAudioDuration: Long = 0

    /**
     * Set when the animation ends; the next play tap then restarts through startPlay instead of
     * resuming.
     */
    private var mPlayComplete = false

    private var mTimer: Timer? = null

    companion object {
        /**
         * A null bean only shows a toast and never launches the screen.
         */
        fun start(context: Context, transBean: TransBean? = null) {
            if (transBean == null) {
                val string = context.getString(R.string.rt_trans_bean_is_null)
                toast(context, string)
                return
            }
            // with returns the intent itself, so the extra is already attached.
            val intent = with(Intent(context, PreviewVideoPrefixActivity::class.java)) {
                putExtra(TRANS_BEAN, transBean)
                this
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_priview_video_prefix)

        TrackUtils.onEvent(mContext, "Preview.IM")
        mTransBean = intent.getSerializableExtra(TRANS_BEAN) as TransBean
        if (mTransBean == null) {
            val string = getString(R.string.rt_trans_bean_is_null)
            toast(this, string)
            finish()
            return
        }
        // The audio part of the total time comes from the template bean, not from the audio file.
        mAudioDuration = mTransBean!!.tempBean!!.time.toLong()
        initView()
        resetWH()
        initVideo()
        initLottie()
    }

    private fun initView() {
        mLottieImageView = ImageView(mContext).apply { setBackgroundColor(Color.BLACK) }
        mVideoView = IjkVideoView(mContext)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            saveVideo()
            TrackUtils.onEvent(mContext, "Save.C")
        }
        findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            // After the animation ends, the timer is already cancelled, so playback restarts from
            // startPlay rather than resume.
            if (mPlayComplete) {
                startPlay()
                mPlayComplete = false
            } else {
                if (isPlaying()) pause() else resume()
                TrackUtils.onEvent(mContext, "play.C")
            }
        }
        findViewById<TextView>(R.id.tv_amend).setOnClickListener {
            EditImagesActivity.start(mContext, mTransBean)
            TrackUtils.onEvent(mContext, "Amend.C")
        }
    }

    private fun resetWH() {
        val containerParams = findViewById<RelativeLayout>(R.id.effect_container).layoutParams
        // A null bean compares as not false, so it takes the square branch.
        if (mTransBean?.isSquare() == false) {
            // Non-square templates get a fixed 238 by 438 dp container; square ones copy the width
            // into the height.
            containerParams.width = DensityUtils.dp2px(mContext, 238f)
            containerParams.height = DensityUtils.dp2px(mContext, 438f)
        } else {
            containerParams.height = containerParams.width
        }
        findViewById<RelativeLayout>(R.id.effect_container).layoutParams = containerParams
    }

    private fun setTotalTime() {
        // For example, a 12 s video and an audio time of 30 give a total and seek bar max of 42.
        val total = mVideoDuration + mAudioDuration
        findViewById<TextView>(R.id.tv_total).text = TimeUtils.format(total.toInt())
        findViewById<DontDragSeekBar>(R.id.seekBar_audio).max = total.toInt()
    }

    private fun initVideo() {
        val videoPath = mTransBean!!.prefixVideoPath
        // The video fills the container.
        findViewById<RelativeLayout>(R.id.effect_container).addView(mVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        mVideoView.setVideoPath(videoPath)
        mVideoView.setOnPreparedListener { player ->
            mVideoPrepared = true
            // Integer division truncates, so 12500 ms becomes 12.
            mVideoDuration = player.duration / 1000
            startPlay()
        }

        // Video completion starts the animation and audio phase.
        mVideoView.setOnCompletionListener { startPlayLottie() }
    }

    private fun initLottie() {
        val images = mTransBean?.imagePaths
        if (images.isNullOrEmpty()) {
            val string = getString(R.string.rt_images_is_null)
            toast(this, string)
            return
        }

        // Each call, including the one after editing, builds a new drawable and replaces the
        // field.
        val drawable = LottieDrawable()
        mLottieDrawable = drawable

        val jsonFile = File(mTransBean?.jsonPath)
        // The JSON is parsed as a task, so success or failure arrives later through the listeners
        // below.
        val lottieComposition =
            LottieCompositionFactory.fromJsonInputStream(FileInputStream(jsonFile), null)

        drawable.setImageAssetDelegate { asset ->
            val fileName = asset.fileName
            LottieUtils.getBitmap(fileName, images, asset.width, asset.height)
        }

        drawable.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // Only the controls are reset here; the audio player is left as it is.
                mPlayComplete = true
                reset()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })


        // Lottie calls a listener at once, and again from its own notice, when the json is parsed
        // before the listener is added: each task is handled once.
        var handled = false
        lottieComposition.addFailureListener { throwable ->
            if (handled) return@addFailureListener
            handled = true
            throwable.printStackTrace()
            toast(this, R.string.rt_lottie_json_error)
            // A broken animation disables save, amend and play, so the video alone cannot be
            // started.
            setSaveEnable(false)
        }

        lottieComposition.addListener { composition ->
            if (handled) return@addListener
            handled = true

            val realImageSize = composition.images.size
            // Padding changes the bean's own list, so sizes match afterwards unless there were
            // more images than assets.
            fillImages(images, realImageSize, composition.images)
            // For example, 7 images and 5 assets fail here, and mLottieTaskPrepared stays false,
            // so startPlay never runs.
            if (realImageSize != images.size) {
                toast(this, "image size not correct")
                LogUtils.d("needImageSize == $realImageSize")
                LogUtils.d("realImageSize == ${images.size}")
                return@addListener
            }
            mLottieTaskPrepared = true

            LogUtils.d("images size == ${composition.images.size}")

            drawable.composition = composition
            // The image view becomes the callback so the drawable can redraw it on each frame.
            drawable.callback = mLottieImageView
            mLottieImageView.setImageDrawable(drawable)
            // After editing, the video is already prepared, so this call alone restarts playback.
            startPlay()
        }
    }

    private fun startPlay() {
        // Returns early until both the video and the animation are ready.
        if (!mVideoPrepared || !mLottieTaskPrepared) return
        setTotalTime()
        startTimer()
        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.icon_suspend)
        startPlayVideo()
    }

    private fun startPlayVideo() {
        // The animation view sits above the video, so it is hidden while the video plays.
        mLottieImageView.visibility = View.GONE
        mVideoView.start()
    }

    private fun startPlayLottie() {
        // The Lottie view is added only on the first switch to the animation, matching the
        // container.
        if (findViewById<RelativeLayout>(R.id.effect_container).indexOfChild(mLottieImageView) == -1) {
            findViewById<RelativeLayout>(R.id.effect_container).addView(mLottieImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        mLottieImageView.visibility = View.VISIBLE
        playAudio(mTransBean!!.audioPath)
        mLottieDrawable?.start()
    }

    private fun reset() {
        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.icon_play)
        findViewById<TextView>(R.id.tv_progress).text = "00:00"
        findViewById<DontDragSeekBar>(R.id.seekBar_audio).progress = 0
        // The timer is also set to null; startTimer makes a new one on the next play.
        mTimer?.cancel()
        mTimer = null
    }

    // Repeats the chosen images until every image asset of the animation has one
    private fun fillImages(images: MutableList<Any>, needImageSize: Int, imagesAssets: Map<String, LottieImageAsset>) {
        // Padding happens only when there are fewer images than assets. For example, 2 images and
        // 5 assets append copies of images[0], images[1], images[0], giving 5.
        if (images.size < needImageSize) {
            val length = needImageSize - images.size
            var index = 0
            for (i in 0 until length) {
                if (index == images.size) {
                    index = 0
                }
                // Copies are added rather than the same objects, so each entry gets its own asset
                // size below.
                images.add((images[index++] as PhotoBean).copy())
            }
        }

        // Each asset's size goes to the image at the same position in the map's order, so the
        // third asset sizes images[2].
        imagesAssets.values.forEach {
            (images[imagesAssets.values.indexOf(it)] as PhotoBean).assetWidth = it.width
            (images[imagesAssets.values.indexOf(it)] as PhotoBean).assetHeight = it.height
        }
    }

    private fun playAudio(audioPath: String?) {
        if (audioPath.isNullOrEmpty()) return
        // The player of an earlier play is released before a new one takes its place.
        mAudioPlayer?.release()
        val player = MediaPlayer()
        player.reset()
        player.setOnPreparedListener { mp ->
            mp.start()
        }
        player.setDataSource(audioPath)
        // Preparation is asynchronous; the listener above starts playback once ready.
        player.prepareAsync()
        mAudioPlayer = player
    }

    private fun startTimer() {
        mTimer?.cancel()
        // A cancelled java.util.Timer cannot schedule again, so a new one is made each time.
        mTimer = Timer()
        // First tick after 500 ms, then every 500 ms.
        mTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // Timer tasks run on a background thread, so view updates are posted to the UI
                // thread.
                runOnUiThread {
                    val progress = if (isVideoPlaying()) {
                        val currentPosition = mVideoView.mediaPlayer.currentPosition / 1000
                        currentPosition.toInt()
                    } else if (isAudioPlaying()) {
                        // For example, audio at 5400 ms after a 12 s video gives 5 + 12 = 17.
                        val currentPosition = mAudioPlayer!!.currentPosition / 1000 + mVideoDuration
                        currentPosition.toInt()
                    } else {
                        0
                    }

                    LogUtils.d("progress == $progress")
                    // The label shows one second more than the seek bar position.
                    findViewById<TextView>(R.id.tv_progress).text = TimeUtils.format(progress + 1)
                    findViewById<DontDragSeekBar>(R.id.seekBar_audio).progress = progress
                }
            }
        }, 500, 500)
    }

    private fun pause() {
        // The timer is cancelled but not set to null; resume replaces it.
        mTimer?.cancel()
        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.icon_play)
        // All three players are paused whatever phase is active; those that are idle are
        // unaffected.
        mLottieDrawable?.pauseAnimation()
        mAudioPlayer?.pause()
        mVideoView.pause()
    }

    private fun resume() {
        startTimer()
        findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.icon_suspend)
        // Resuming likewise touches the video, audio and animation together, as pause does.
        mLottieDrawable?.resumeAnimation()
        mAudioPlayer?.start()
        mVideoView.resume()
    }

    internal fun isAudioPlaying(): Boolean {
        // Before the animation phase, no audio player exists, so audio counts as not playing.
        if (mAudioPlayer == null) return false

        return mAudioPlayer!!.isPlaying
    }

    internal fun isVideoPlaying(): Boolean {
        return mVideoView.isPlaying
    }

    private fun isPlaying(): Boolean {
        return isAudioPlaying() || isVideoPlaying()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground pauses playback; the user must tap play to continue.
        pause()
    }

    private fun saveVideo() {
        SaveVideoActivity.start(mContext, mTransBean)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the audio player, clears the animation and stops the timer so no tick touches
        // views after destroy.
        mAudioPlayer?.release()
        mLottieDrawable?.clearComposition()
        mLottieDrawable?.let {
            mLottieImageView.clearAnimation()
        }
        mTimer?.cancel()
    }

    override fun onBackPressed() {
        // Leaving needs confirmation; the yellow button's handler does nothing, and only the gray
        // one finishes the activity.
        MessageAlertDialog(mContext)
            .setMessage(getString(R.string.rt_exit_editor))
            .setOnYellowButtonClickListener(getString(R.string.rt_think_again)) {
            }
            .setOnGrayButtonClickListener(getString(R.string.rt_sure_exit)) {
                finish()
            }.show()
    }

    private fun setSaveEnable(enable: Boolean) {
        // Only the parse failure path calls this, with false.
        findViewById<Button>(R.id.btn_save).isEnabled = enable
        findViewById<TextView>(R.id.tv_amend).isEnabled = enable
        findViewById<ImageView>(R.id.iv_play).isEnabled = enable
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The edit screen returns an updated bean whose images rebuild the animation.
            EditImagesActivity.REQ_CODE -> {
                if (data == null) return
                // mAudioDuration is not recomputed here, so the total still uses the earlier
                // template time.
                mTransBean = data.getSerializableExtra(TRANS_BEAN) as TransBean
                initLottie()
            }
        }
    }
}
