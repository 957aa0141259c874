/*
 * Runs the main screen: a three-page view pager of effect fragments with a tab strip, plus an
 * in-app update flow started on create. onCreate sets the layout, wires the pager and indicator,
 * then asks MainVm for version data. A LiveData observer opens UpdateDialog only when the response
 * is OK, has data and canUpdate agrees. The update button passes a storage permission check before
 * UpdateUtils downloads the APK, showing progress in the dialog for forced updates and in
 * notification 11 otherwise. A separate helper queues template JSON and audio downloads with
 * OkDownload and reports the outcome through toasts and a loading dialog.
 */
package com.solnevik.rhythm.ui.main

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadContextListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.yanzhenjie.permission.AndPermission
import com.solnevik.rhythm.R
import com.solnevik.rhythm.base.BaseActivity
import com.solnevik.rhythm.beans.PhotoBean
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.beans.TransBean
import com.solnevik.rhythm.beans.VersionBean
import com.solnevik.rhythm.ext.toast
import com.solnevik.rhythm.ui.feedback.FeedBackActivity
import com.solnevik.rhythm.ui.share.ForeignShareActivity
import com.solnevik.rhythm.utils.DownloadUtils
import com.solnevik.rhythm.utils.DensityUtils
import com.solnevik.rhythm.utils.LogUtils
import com.solnevik.rhythm.utils.TrackUtils
import com.solnevik.rhythm.utils.UpdateUtils
import com.solnevik.rhythm.widgets.dialog.LoadingDialog
import com.solnevik.rhythm.widgets.dialog.MessageAlertDialog
import com.solnevik.rhythm.widgets.dialog.UpdateDialog

import kotlinx.android.synthetic.main.activity_main.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

/**
 * @描述 　　列表
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because the synthetic view properties such as
        // viewPager and iv_feedback look up views in this content.
        setContentView(R.layout.activity_main)
        // Reads only the country code of the current configuration locale and logs it; the value
        // is not used further.
        var locate = resources.configuration.locale.country
        LogUtils.d("local tag == " + locate)

        // initView runs before initData, so the pager and tab strip are in place before the update
        // check starts.
        initView()
        initData()
    }

    private fun initView() {
        iv_feedback.setOnClickListener {
            FeedBackActivity.start(mContext)
            TrackUtils.onEvent(mContext, "Feedback.C")
        }

        // Keeps up to three pages on each side of the current one alive, so with three tabs every
        // fragment stays loaded once created and swiping back does not recreate it.
        viewPager.offscreenPageLimit = 3
        val manager = supportFragmentManager
        val adapter = FragmentAdapter(manager)
        // Pages are added in the order TikTok, Instagram, stay tuned; this is the index order used
        // by the tab strip and by the sort.C event ids below.
        adapter.addFragment(EffectFragment.newInstance(EffectFragment.TIKTOK), getString(R.string.rt_tik_tok))
        adapter.addFragment(EffectFragment.newInstance(EffectFragment.INSTAGRAM), getString(R.string
                        .rt_instagram))
        adapter.addFragment(EffectFragment.newInstance(EffectFragment.STAY_TUNED), getString(R.string
                        .rt_stay_tuned))
        viewPager.adapter = adapter
        // The indicator is built after the adapter is set, since it reads the adapter's count and
        // titles.
        initIndicator(adapter)
    }

    private fun initData() {
        checkUpdate()//检查更新
    }

    /**
     * 初始化指示器
     */
    private fun initIndicator(adapter: FragmentAdapter) {
        val navigator = CommonNavigator(this)
        // The navigator adapter reads count and titles straight from the fragment adapter, so
        // adding a page there also adds a tab.
        navigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return adapter.count
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = SimplePagerTitleView(context)
                simplePagerTitleView.text = adapter.getTitle(index)
                // Selected and normal colours are the same, so tab text does not change colour on
                // selection; only the line indicator marks the current tab.
                val color = ContextCompat.getColor(context, R.color._333)
                simplePagerTitleView.selectedColor = color
                simplePagerTitleView.normalColor = color
                simplePagerTitleView.setTextColor(color)
                simplePagerTitleView.setTextSize(18F)
                simplePagerTitleView.setOnClickListener {
                    // Tab clicks scroll the pager with animation; swipes are linked back to the
                    // strip by ViewPagerHelper.bind at the end of initIndicator.
                    viewPager.setCurrentItem(index, true)
                    // Maps the tab index to a one-based event id: index 0 gives 1, 1 gives 2, 2
                    // gives 3, and any other index gives an empty id.
                    val eventId = when (index) {
                        0 -> {
                            "1"
                        }
                        1 -> {
                            "2"
                        }
                        2 -> {
                            "3"
                        }
                        else -> {
                            ""
                        }
                    }
                    TrackUtils.onEvent(mContext, "sort.C", eventId)
                }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed lineWidth of 30 dp rather than the
                // title's width, with corners rounded by 3 dp.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.roundRadius = DensityUtils.dp2px(context, 3F).toFloat()
                indicator.setColors(ContextCompat.getColor(context, R.color.colorAccent))
                indicator.lineWidth = DensityUtils.dp2px(context, 30F).toFloat()
                return indicator
            }
        }
        indicator.setNavigator(navigator)
        // Binding forwards the pager's scroll and page-change callbacks to the indicator so the
        // line follows swipes.
        ViewPagerHelper.bind(indicator, viewPager)
    }

    private fun downloadEffect() {
        DownloadUtils.createSaveDir()
        val audioUrl = ""
        val videoUrl = ""
        val jsonUrl = ""
        // The three template URLs are checked in the order video, JSON, audio, and the method
        // stops at the first missing one with its own toast.
        if (videoUrl.isEmpty()) {
            toast(this, R.string.rt_miss_temp_name)
            return
        }
        if (jsonUrl.isEmpty()) {
            toast(this, R.string.rt_miss_temp_json)
            return
        }
        if (audioUrl.isEmpty()) {
            toast(this, R.string.rt_miss_temp_audio)
            return
        }
        //创建模板临时目录
        val tempDir = DownloadUtils.createTempDir(videoUrl)
        //保存视频的地址
        DownloadUtils.createSaveVideoDir(videoUrl)
        // A null or empty temp path means the directory could not be made, so no download is
        // queued.
        if (null == tempDir || tempDir.isEmpty()) {
            toast(this, R.string.rt_create_temp_dir_fail)
            return
        }

        // Builds an OkDownload queue whose tasks are all saved under the template temp directory;
        // only the JSON and audio URLs are bound as tasks, and their handles are kept so queueEnd
        // can read their files back.
        val contextSet = DownloadContext.QueueSet()
        val parentPath = contextSet.setParentPath(tempDir)
        val context = parentPath.commit()
        val jsonTask = context.bind(jsonUrl)
        val audioTask = context.bind(audioUrl)

        val load = LoadingDialog(mContext)
        // The loading dialog cannot be cancelled by the user; it is shown by the started callback
        // and dismissed by queueEnd, warn or error.
        load.setCancelable(false)
        context.setListener(object : DownloadContextListener {
            override fun queueEnd(downloadContext: DownloadContext) {
                LogUtils.d("queueEnd")
                load.dismiss()
                // isEnd starts true and flips to false once any task in the queue is not
                // completed, so a single failed task turns the whole queue into the retry toast.
                var isEnd = true
                downloadContext.tasks.forEach {
                    if (!StatusUtil.isCompleted(it)) {
                        isEnd = StatusUtil.isCompleted(it)
                    }
                }
                if (!isEnd) {
                    toast(this@MainActivity, R.string.rt_download_error_please_try_again)
                } else {

                    val jsonPath = jsonTask.file?.absolutePath
                    val audioPath = audioTask.file?.absolutePath

                    // Both file paths are needed; if either task has no file, the callback returns
                    // without logging.
                    if (audioPath.isNullOrEmpty() || jsonPath.isNullOrEmpty()) {
                        return
                    }
                    LogUtils.d("audio path == " + audioPath)
                    LogUtils.d("json path == " + jsonPath)
                }
            }

            override fun taskEnd(downloadContext: DownloadContext, downloadTask: DownloadTask, cause: EndCause,
                                 realCause: java.lang.Exception?, remainCount: Int) {

            }

        })
        // startOnParallel runs the bound tasks at the same time, and DownloadListener3 callbacks
        // fire per task, so started can show the dialog once per task and the first task to error
        // dismisses it.
        context.build().startOnParallel(object : DownloadListener3() {

            override fun canceled(task: DownloadTask) {
            }

            override fun warn(task: DownloadTask) {
                load.dismiss()
                toast(this@MainActivity, R.string.rt_download_warn)
            }

            override fun completed(task: DownloadTask) {
                LogUtils.d("completed ------ >> " + task.file?.absolutePath)
            }

            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                LogUtils.d("download effect total == " + totalLength)
                LogUtils.d("download effect progress == " + currentOffset)
            }

            override fun started(task: DownloadTask) {
                load.show()
            }

            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
            }

            override fun error(task: DownloadTask, e: java.lang.Exception) {
                load.dismiss()
                toast(this@MainActivity, R.string.rt_download_error)
                e.printStackTrace()
            }

            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
            }

        })
    }

    private fun checkUpdate() {
        // The view model is scoped to this activity, and observing with this as lifecycle owner
        // stops delivery once the activity is destroyed.
        val viewModel = ViewModelProviders.of(this).get(MainVm::class.java)
        viewModel.checkUpdate().observe(this, Observer {
            // The response may be null; the safe call with == true treats a null response as no
            // update.
            if (it?.isOK() == true && it.haveData()) {
                val data = it.data ?: throw  NullPointerException()
                //判断是否能更新
                if (data.canUpdate())
                    showUpdateDialog(data)
            }
        })
    }

    private fun showUpdateDialog(data: VersionBean) {
        // Missing server fields fall back to defaults: a null title uses the local update title
        // string, a null description gives an empty message, and a null status counts as not
        // forced.
        val title = data.title ?: getString(R.string.rt_update_title)
        val message = data.description ?: ""
        val status = data.status ?: false
        val dialog = UpdateDialog(mContext)
        dialog.isForce(status)
        dialog.setUpdateTitle(title)
        dialog.setUpdateMessage(message)
        dialog.setOnUpdateClickListener {
            // A forced update keeps the dialog open, because downloadApk shows its progress there;
            // an optional update closes the dialog and reports progress in a notification instead.
            if (data.status == true) {
                // 强制更新
                update(dialog, data)
            } else {
                dialog.dismiss()
                update(dialog, data)
            }
        }
        dialog.show()
    }

    private fun update(dialog: UpdateDialog, data: VersionBean) {
        // If both storage permissions are already held, the APK download starts at once; otherwise
        // the runtime request starts it only on grant, and a denial shows a toast and leaves the
        // dialog as it is.
        if (AndPermission.hasPermissions(mContext, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE)) {
            downloadApk(dialog, data)
        } else {
            AndPermission.with(this).runtime().permission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE).onGranted {
                downloadApk(dialog, data)
            }.onDenied {
                toast(this, getString(R.string.rt_req_permission))
            }.start()
        }
    }

    private fun downloadApk(dialog: UpdateDialog, data: VersionBean) {
        // Without a URL nothing is downloaded and no notification is created.
        if (data.url.isNullOrEmpty()) {
            toast(this, R.string.rt_apk_url_is_null)
            return
        }
        val notificationManager = NotificationManagerCompat.from(mContext)
        // Notification channels exist only from Android O, so the low-importance update_id channel
        // is created only there; setChannelId below replaces the id passed to the builder so the
        // notification posts to that channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel("update_id", "update", NotificationManager
                    .IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
        // Ongoing and not auto-cancelled, so the progress notification cannot be swiped away;
        // only-alert-once keeps repeated progress updates from alerting again.
        val builder = NotificationCompat.Builder(mContext, "update").setChannelId("update_id")
                .setContentTitle(getString(R.string.rt_update_notify_title)).setContentText(
                getString(R.string.rt_update_notify_message)).setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(false).setOngoing(true).setOnlyAlertOnce(true)
        // The first lambda receives progress and max: for a forced update they go to the dialog,
        // otherwise the notification is re-posted with a determinate bar. The second lambda
        // dismisses the dialog and cancels notification 11.
        UpdateUtils.downloadApk(mContext, data.url, { progress, max ->
            if (data.status == true) {
                dialog.setMax(max)
                dialog.setProgress(progress)
            } else {
                builder.setProgress(max, progress, false)
                // Reusing id 11 replaces the previous progress notification rather than adding a
                // new one each time.
                notificationManager.notify(11, builder.build())
            }
        }, {
            dialog.dismiss()
            notificationManager.cancel(11)
        })
    }


    private fun showIsPreviewDialog() {
        val previewDialog = MessageAlertDialog(mContext)
        // The yellow button opens the feedback screen.
        previewDialog.setMessage(getString(R.string.rt_video_is_preview)).setOnYellowButtonClickListener(
        getString(R.string.rt_i_want_talk)) {
            FeedBackActivity.start(mContext)
        }.show()
    }

    companion object {
        /**
         * Runs in the scope of the given context, so this refers to that context for both the
         * intent and startActivity.
         */
        fun start(context: Context) = context.run {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
    }

    private fun testShare() {
        //init data
        val bean = TransBean()
        bean.videoOutPath = "/sdcard/tmp1.mp4"
        val beanList: MutableList<Any> = mutableListOf(PhotoBean("/sdcard/tmp.png", "sdcard"))
        bean.imagePaths = beanList
        bean.createTime = System.currentTimeMillis()
        bean.tempBean = TemplateBean(1, "ce shi", "https://media.example/ImgUrl/45ba34a9-2fb6-4e38-b70a-e2ec3e63db57.jpeg", "1.0", "usa",
                "https://media.example/VideoUrl/2c824f32-e41f-466b-9ddf-d4668dd628d9.mp4", "https://media.example/AudioUrl/ed090ef6-a83f-4392-b2e3-b63261ca8896.mp3", "https://media.example/JsonUrl/9cd01512-fc34-4630-9978-d219dfe8d6de.json", 15f, 20, 6, 1, 0,
                "2019-08-05 16:26:22", 1080, 1920, "Beautiful Now ",
                "", null)
        ForeignShareActivity.start(mContext, bean)
    }

}
