/*
 * Shows a template's preview video looping inside a card sized to the template's shape, and on
 * request downloads the template's JSON, audio and optional prefix video before opening the album
 * picker. onCreate reads the TemplateBean from the "args" extra that the companion start puts
 * there, and finishes if it is absent. initView sizes the card, wires the toolbar and fires a
 * synthetic card click, so the player is created and started at once. Later card clicks and the
 * activity's onPause and onResume toggle pause and resume, and onDestroy releases the player. The
 * apply button either shows a preview-only dialog or, once storage permissions are held, runs
 * applyEffect; only when every download completes and the JSON and audio files exist does
 * startMake pass their paths to AlbumActivity.
 */
package com.solnevik.rhythm.ui.preview

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.cardview.widget.CardView

import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadContextListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.yanzhenjie.permission.AndPermission
import com.solnevik.lib_ijkplayer.IjkVideoView
import com.solnevik.rhythm.App
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.beans.TransBean
import com.solnevik.rhythm.ext.load
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.ui.album.AlbumActivity
import com.solnevik.rhythm.ui.feedback.FeedBackActivity
import com.solnevik.rhythm.utils.DensityUtils
import com.solnevik.rhythm.utils.DownloadUtils
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.utils.TrackUtils
import com.solnevik.rhythm.widgets.Toolbar1
import com.solnevik.rhythm.widgets.dialog.LoadingDialog
import com.solnevik.rhythm.widgets.dialog.MessageAlertDialog

import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * mVideoView stays null until the first card click; the card's click handler uses that null to
 * choose between creating the player and toggling it.
 */
class PreViewEffectActivity : BaseActivity() {

    /**
     * Non-null once onCreate gets past its null check, which the many !! uses below rely on.
     */
    private var mTempBean: TemplateBean? = null

    private var mVideoView: IjkVideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_effect)
        // A missing extra yields null here, and the activity closes before initView runs.
        mTempBean = intent.getSerializableExtra("args") as TemplateBean?
        if (mTempBean == null) {
            finish()
            return
        }

        TrackUtils.onEvent(this, "Previewplay.IM")
        initView()
    }

    private fun initView() {
        // The card is resized before the player view is added in start, so the MATCH_PARENT video
        // takes the resized bounds.
        resetWH()
        findViewById<Toolbar1>(R.id.toolbar).setOnBackClickListener { finish() }
        findViewById<Toolbar1>(R.id.toolbar).setTitle(mTempBean!!.audioName)
        findViewById<Toolbar1>(R.id.toolbar).setBottomLineVisible(false)

        val ivCover = findViewById<ImageView>(R.id.iv_cover)
        ivCover.load(mTempBean!!.imgUrl)

        findViewById<CardView>(R.id.videoWrap).setOnClickListener {
            if (mVideoView == null) {
                mVideoView = IjkVideoView(mContext)
                start()
            } else {
                if (mVideoView!!.isPlaying) {
                    pause()
                } else {
                    resume()
                }
            }
        }
        // This synthetic click takes the mVideoView == null branch, so playback starts as soon as
        // the screen opens.
        findViewById<CardView>(R.id.videoWrap).performClick()

        // Preview-only templates get a gray button, but it stays clickable; its click shows the
        // preview dialog instead of downloading.
        if (mTempBean!!.isPreview()) {
            findViewById<Button>(R.id.btn_applyEffect).setBackgroundResource(R.drawable.sp_btn_gray)
        } else {
            findViewById<Button>(R.id.btn_applyEffect).setBackgroundResource(R.drawable.sp_btn_yellow)
        }

        findViewById<Button>(R.id.btn_applyEffect).setOnClickListener {
            TrackUtils.onEvent(mContext, "Useeffect.C")

            if (mTempBean!!.isPreview()) {
                showIsPreviewDialog()

            } else {
                // With both storage permissions already granted the download starts at once;
                // otherwise reqPermission asks, and applyEffect runs only from its onGranted
                // callback.
                if (AndPermission.hasPermissions(
                        mContext,
                        *arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        )
                    )
                ) {
                    applyEffect()
                } else {
                    reqPermission()
                }
            }
        }
    }

    private fun showIsPreviewDialog() {
        MessageAlertDialog(mContext)
            .setMessage(getString(R.string.rt_video_is_preview))
            .setOnYellowButtonClickListener(getString(R.string.rt_i_want_talk)) {
                FeedBackActivity.start(mContext)
            }.show()
    }

    private fun reqPermission() {
        AndPermission.with(mContext)
            .runtime()
            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .onDenied {
                // On denial the user only sees a toast; nothing is retried.
                toast(this, R.string.rt_req_permission)
            }
            .onGranted {
                applyEffect()
            }
            .start()
    }

    private fun resetWH() {
        val videoWrap = findViewById<CardView>(R.id.videoWrap)
        val lp = videoWrap.layoutParams
        // Square templates get a 336 by 336 dp card, and all others a 252 by 449 dp portrait card,
        // converted to pixels for the layout params.
        if (mTempBean!!.isSquare()) {
            lp.width = DensityUtils.dp2px(mContext, 336f)
            lp.height = DensityUtils.dp2px(mContext, 336f)
        } else {
            lp.width = DensityUtils.dp2px(mContext, 252f)
            lp.height = DensityUtils.dp2px(mContext, 449f)
        }
        findViewById<CardView>(R.id.videoWrap).layoutParams = lp
    }

    private fun start() {
        // Runs only for a newly created player; the player is released without argument true
        // first, then added to the card.
        mVideoView?.let { video ->
            video.release(false)
            // The video fills the card.
            findViewById<CardView>(R.id.videoWrap).addView(video, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // Playback reads from the URL the app's video cache proxy returns for videoUrl, not
            // from the remote URL itself.
            val cacheServer = App.getVideoCacheProxy()
            video.setVideoURI(Uri.parse(cacheServer.getProxyUrl(mTempBean!!.videoUrl)))
            // Once prepared, the video loops, and the play icon and spinner are hidden.
            video.setOnPreparedListener {
                it.isLooping = true
                it.start()

                findViewById<ImageView>(R.id.iv_play).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
            // Buffering start and end show and hide the spinner; returning true marks every info
            // event as handled.
            video.setOnInfoListener { mp, what, extra ->
                when (what) {
                    IMediaPlayer.MEDIA_INFO_BUFFERING_START -> findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.VISIBLE
                    IMediaPlayer.MEDIA_INFO_BUFFERING_END -> findViewById<ProgressBar>(R.id.progressBar).visibility =
                        View.GONE
                }
                true
            }
        }

    }

    /**
     * With no player yet, only the play icon is changed.
     */
    private fun pause() {
        mVideoView?.pause()
        findViewById<ImageView>(R.id.iv_play).visibility = View.VISIBLE
    }

    /**
     * Inside apply the receiver is the IjkVideoView, so resume() calls the player's method, and
     * findViewById must be qualified to reach the activity's views rather than the video view's.
     */
    private fun resume() {
        mVideoView?.apply {
            resume()
            this@PreViewEffectActivity.findViewById<ImageView>(R.id.iv_play).visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    /**
     * After the first onCreate this runs with the player from the synthetic click already created.
     */
    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player when the activity is destroyed; with no player nothing happens.
        mVideoView?.release(true)
    }

    private fun applyEffect() {
        val name = mTempBean!!.name
        val audioUrl = mTempBean!!.audioUrl
        val jsonUrl = mTempBean!!.jsonUrl
        val prefixVideoUrl = mTempBean!!.templateVideoUrl

        // Checks run in the order name, JSON, audio, and the first missing value shows its own
        // toast and stops; the prefix video is optional.
        when {
            name.isNullOrEmpty() -> {
                toast(this, R.string.rt_miss_temp_name)
                return
            }

            jsonUrl.isNullOrEmpty() -> {
                toast(this, R.string.rt_miss_temp_json)
                return
            }

            audioUrl.isNullOrEmpty() -> {
                toast(this, R.string.rt_miss_temp_audio)
                return
            }

        }

        // Downloads go into a temp directory named after the template; saveDir is a separate
        // directory handed on to the album flow.
        val dirPath = DownloadUtils.createTempDir(mTempBean!!.name)
        val saveDir = DownloadUtils.createSaveVideoDir(name)
        // The parent path makes every task bound below save under dirPath.
        val builder = DownloadContext.QueueSet()
            .setParentPath(dirPath)
            .commit()

        val jsonTask = builder.bind(jsonUrl!!)
        val audioTask = builder.bind(audioUrl!!)
        // The prefix task is bound only when its URL is present, so the queue holds two or three
        // tasks.
        val prefixVideoTask = if (prefixVideoUrl.isNullOrEmpty()) null else builder.bind(prefixVideoUrl)

        val loading = LoadingDialog(mContext)
        // The dialog cannot be dismissed by the user while the downloads run.
        loading.setCancelable(false)
        builder.setListener(object : DownloadContextListener {
            // Called once the queue ends, whether its tasks succeeded or not.
            override fun queueEnd(context: DownloadContext) {
                LogUtils.d("queueEnd")
                loading.dismiss()

                // AND-fold over all tasks: if the JSON and audio finish but a bound prefix video
                // does not, completed ends up false and nothing is opened.
                var completed = true
                context.tasks.forEach {
                    completed = completed && StatusUtil.isCompleted(it)
                }

                if (!completed) {
                    toast(this@PreViewEffectActivity, R.string.rt_download_error_please_try_again)
                    return
                }

                val jsonPath = jsonTask.file?.absolutePath
                val audioPath = audioTask.file?.absolutePath

                val prefixVideoPath = prefixVideoTask?.file?.absolutePath


                // Both the audio and the JSON file must exist; if either is missing nothing
                // happens and no message is shown.
                if (!audioPath.isNullOrEmpty()) {
                    if (!jsonPath.isNullOrEmpty()) {
                        LogUtils.d("audio path == $audioPath")
                        LogUtils.d("json path == $jsonPath")
                        LogUtils.d("prefix video path == $prefixVideoPath")

                        startMake(saveDir!!, audioPath, jsonPath, prefixVideoPath, mTempBean!!)
                    }
                }
            }

            override fun taskEnd(
                context: DownloadContext,
                task: DownloadTask,
                cause: EndCause,
                realCause: Exception?,
                remainCount: Int
            ) {
            }
        })
        val downloadContext = builder.build()
        // All tasks download at the same time. Each task start shows the loading dialog, a warn or
        // error dismisses it with a toast, and queueEnd dismisses it again.
        downloadContext.startOnParallel(object : DownloadListener3() {
            override fun warn(task: DownloadTask) {
                loading.dismiss()
                toast(this@PreViewEffectActivity, R.string.rt_download_warn)
            }

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
            }

            override fun started(task: DownloadTask) {
                loading.show()
            }

            override fun completed(task: DownloadTask) {
                LogUtils.d("completed ------ >> ${task.file?.absolutePath}")
            }

            override fun canceled(task: DownloadTask) {
            }

            override fun error(task: DownloadTask, e: Exception) {
                loading.dismiss()
                toast(this@PreViewEffectActivity, R.string.rt_download_error)
                e.printStackTrace()
            }

            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
            }

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                LogUtils.d("download effect total == $totalLength")
                LogUtils.d("download effect progress == $currentOffset")
            }

        })
    }

    /**
     * Packs the downloaded paths, the image count limits and the template into a TransBean for
     * AlbumActivity; _dirPath receives the save directory from applyEffect.
     */
    private fun startMake(
        _dirPath: String,
        _audioPath: String,
        _jsonPath: String,
        _prefixVideoPath: String?,
        item: TemplateBean
    ) {
        val bean = TransBean()
        bean.audioPath = _audioPath
        bean.jsonPath = _jsonPath
        bean.prefixVideoPath = _prefixVideoPath
        bean.max = item.imgMaxNum
        bean.min = item.imgMinNum
        bean.tempBean = item
        bean.saveTempVideoDir = _dirPath

        AlbumActivity.start(mContext, bean)
    }

    private fun stop() {

    }

    companion object {
        /**
         * Stores the bean under the "args" key that onCreate reads back.
         */
        fun start(context: Context, data: TemplateBean) {
            val intent = Intent(context, PreViewEffectActivity::class.java)
            intent.putExtra("args", data)
            context.startActivity(intent)
        }
    }
}
