/*
 * Plays a bundled raw video full-screen as a splash screen, then opens the main screen and closes
 * itself. onCreate builds the video view, and initView adds it to the layout and feeds it the raw
 * resource. Playback starts once the video is prepared, and completion hands off to MainActivity.
 * Any exception while opening the resource skips straight to MainActivity. The lifecycle callbacks
 * resume, pause and suspend the same view, so it must be assigned before initView and onResume
 * run.
 */
package com.solnevik.rhythm.ui.splash

import android.os.Bundle
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.solnevik.lib_ijkplayer.IjkVideoView
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.ui.main.MainActivity
import com.solnevik.rhythm.utils.RawDataSourceProvider

class SplashActivity : BaseActivity() {

    private lateinit var mVideoView: IjkVideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        mVideoView = IjkVideoView(this)
        initView()
    }

    //初始化控件
    private fun initView() {
        // The view fills the container in both directions, so the video covers the whole wrapper
        // layout.
        findViewById<ConstraintLayout>(R.id.videoWrap).addView(mVideoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        try {
            val openRawResourceFd = resources.openRawResourceFd(R.raw.splash)
            val rawDataSourceProvider = RawDataSourceProvider(openRawResourceFd)
            //以android资源方式播放视频
            mVideoView.setDataSource(rawDataSourceProvider)
            //准备好后直接播放
            mVideoView.setOnPreparedListener {
                it.start()
            }
            //视频播放完毕关闭当前页面
            mVideoView.setOnCompletionListener {
                MainActivity.start(mContext)
                finish()
            }
        } catch (e: Exception) {
            // Failing to open the video still moves on to the main screen, so the user is never
            // left on a blank splash.
            e.printStackTrace()
            MainActivity.start(mContext)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        mVideoView.resume()
    }

    override fun onPause() {
        super.onPause()
        mVideoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mVideoView.suspend()
    }
}
