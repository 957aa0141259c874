/*
 * Shows an exported video: onCreate reads a TransBean from the launching intent, sizes the preview
 * box, loads the cover image and saves the video to the album, then the user can share it or play
 * it inline. One IjkVideoView is created on the first tap on the preview. Taps and the activity's
 * pause and resume then toggle it, and onDestroy releases it. Back opens MainActivity, and a
 * result with request code 10000 shows a dialog leading to the store or to feedback.
 */
package com.solnevik.rhythm.ui.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.solnevik.lib_ijkplayer.IjkVideoView
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.beans.TransBean
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.ui.feedback.FeedBackActivity
import com.solnevik.rhythm.ui.main.MainActivity
import com.solnevik.rhythm.utils.DensityUtils
import com.solnevik.rhythm.utils.ShareUtils
import com.solnevik.rhythm.utils.TrackUtils
import com.solnevik.rhythm.widgets.SquareCardView
import com.solnevik.rhythm.widgets.Toolbar1
import com.solnevik.rhythm.widgets.dialog.MessageAlertDialog

class ForeignShareActivity : BaseActivity() {

    /**
     * Set once in onCreate. The later non-null assertions in resetWH and saveToAlbum rely on
     * onCreate having finished early when it is null.
     */
    private var mTransBean: TransBean? = null

    private var videoView: IjkVideoView? = null
    private var mVideoPath: String? = null
    private var mCoverPath: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_foregin)
        TrackUtils.onEvent(mContext, "Saved.IM")
        mTransBean = intent.getSerializableExtra(TRANS_BEAN) as TransBean?
        if (mTransBean == null) {
            finish()
            return
        }
        mVideoPath = mTransBean?.videoOutPath
        // The first entry of imagePaths supplies the cover image path.
        mCoverPath = (mTransBean?.imagePaths?.get(0) as PhotoBean).path

        // If either path is empty, the activity stays open, but initView and initData never run,
        // so no cover, listeners or album save.
        if (mVideoPath.isNullOrEmpty() || mCoverPath.isNullOrEmpty()) {
            return
        }
        initView()
        initData()
    }


    private fun initView() {
        resetWH()

        Glide.with(this).load(mCoverPath).into(findViewById<ImageView>(R.id.iv_cover))

        findViewById<Toolbar1>(R.id.toolbar).apply {
            setOnBackClickListener {
                onBackPressed()
            }
            setBackTitle(getString(R.string.rt_back_home))
            goneBottomLine()
        }

        findViewById<ConstraintLayout>(R.id.btn_share).setOnClickListener {
            share()
            TrackUtils.onEvent(mContext, "Share.C")
        }

        findViewById<SquareCardView>(R.id.videoWrap).setOnClickListener {
            // First tap creates the player; later taps toggle playback
            if (videoView == null) {
                videoView = IjkVideoView(mContext)
                start()

            } else {
                if (videoView!!.isPlaying) {
                    pause()
                } else {
                    resume()
                }
            }
        }

    }

    private fun initData() {
        saveToAlbum()
    }


    private fun start() {
        videoView?.let {
            it.release(false)
            // The player fills the square wrapper that resetWH has already sized.
            findViewById<SquareCardView>(R.id.videoWrap).addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setVideoURI(Uri.parse(mVideoPath))
            // The cover and play icon are hidden only once the video is prepared, so the cover
            // stays on screen until playback can begin. Looping is set here too, so the preview
            // repeats.
            it.setOnPreparedListener { _ ->
                findViewById<ImageView>(R.id.iv_cover).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_play).visibility = View.GONE
                it.mediaPlayer.isLooping = true
                it.start()
            }
        }
    }

    private fun pause() {
        videoView?.pause()
        // Only the pause call is null-guarded, so the play icon is shown even before any player
        // exists.
        findViewById<ImageView>(R.id.iv_play).visibility = View.VISIBLE

    }

    private fun resume() {
        videoView?.let {
            it.resume()
            findViewById<ImageView>(R.id.iv_play).visibility = View.GONE
        }

    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses playback and shows the play icon.
        pause()
    }

    override fun onResume() {
        super.onResume()
        // Acts only if a player was created, because resume() is null-guarded as a whole.
        resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView?.release(true)
    }


    private fun saveToAlbum() {
        if (mVideoPath.isNullOrEmpty()) return
        ShareUtils.saveVideoToAlbum(
                mContext,
                mVideoPath!!,
                mTransBean!!.createTime ?: System.currentTimeMillis(),
                mTransBean!!.tempBean!!.time.toLong(),
                mTransBean!!.tempBean!!.width,
                mTransBean!!.tempBean!!.height
        )
    }

    private fun share() {
        if (mVideoPath.isNullOrEmpty()) return
        ShareUtils.shareVideo(this, mVideoPath!!)
    }

    private fun resetWH() {
        val videoWrap = findViewById<SquareCardView>(R.id.videoWrap)
        val layoutParams = videoWrap.layoutParams
        // For square output the height copies the layout width, so a width of 300 px gives a 300 ×
        // 300 box. Otherwise a fixed 247 × 439 dp portrait box is used.
        if (mTransBean!!.isSquare()!!) {
            layoutParams.height = layoutParams.width
        } else {
            layoutParams.width = DensityUtils.dp2px(mContext, 247F)
            layoutParams.height = DensityUtils.dp2px(mContext, 439F)
        }
        videoWrap.layoutParams = layoutParams
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 10000 opens the dialog, whatever the resultCode.
        if (requestCode == 10000)
            showSupportDialog()
    }

    private fun showSupportDialog() {
        MessageAlertDialog(mContext)
                .setMessage(resources.getString(R.string.rt_thank_using))
                .setOnYellowButtonClickListener(resources.getString(R.string.rt_support_us)) {
                    ShareUtils.startToMarket(mContext)
                    TrackUtils.onEvent(mContext, "Marketreview.C", "Android")
                }
                .setOnGrayButtonClickListener(resources.getString(R.string.rt_i_want_talk)) {
                    FeedBackActivity.start(mContext)
                }.show()
        // Logs the dialog's impression. The two button listeners log their own clicks separately.
        TrackUtils.onEvent(mContext, "Marketreview.IM", "Android")
    }

    override fun onBackPressed() {
        // super is not called, so this activity is not finished here. Back starts MainActivity
        // instead.
        MainActivity.start(mContext)
        TrackUtils.onEvent(mContext, "Home.C")
    }

    companion object {
        fun start(context: Context, transBean: TransBean?) {
            // A null bean only shows a toast. Otherwise the bean travels under TRANS_BEAN, the key
            // onCreate reads back.
            if (transBean == null) {
                context.toast(R.string.rt_trans_bean_is_null)
                return
            }
            val intent = Intent(context, ForeignShareActivity::class.java)
            intent.putExtra(TRANS_BEAN, transBean)
            context.startActivity(intent)
        }
    }
}
