/*
 * Downloads an update APK into the shared save directory and hands it to the system installer.
 * downloadApk clears any earlier file and reports byte progress through onProgress. When the
 * download finishes, it calls onComplete and then initApk, which launches the installer. On error
 * it calls onComplete and shows a failure toast. initApk builds a view intent, using a
 * FileProvider content URI from Android N on and a plain file URI before that.
 */
package com.solnevik.rhythm.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.solnevik.rhythm.R
import com.solnevik.rhythm.ext.toast
import java.io.File

class UpdateUtils  {
    companion object {
        const val apkName = "update.apk"

        fun downloadApk(context: Context,url:String,onProgress:(progress:Int,max:Int)->Unit,onComplete:()->Unit ) {

            // The directory must exist before the file and the task refer to it.
            DownloadUtils.createSaveDir()

            val file = File(DownloadUtils.SAVE_DIR, apkName)
            // Deleting the old file, together with setPassIfAlreadyCompleted(false), makes the
            // task fetch again instead of reporting an earlier download as done.
            file.delete()

            var task = DownloadTask.Builder(url, DownloadUtils.SAVE_DIR, apkName)
                    .setPassIfAlreadyCompleted(false)
                    .build()

            task.enqueue(object: DownloadListener3(){
                override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
                }

                override fun canceled(task: DownloadTask) {

                }

                override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                    LogUtils.d("download apk progress == $currentOffset , max == $totalLength")
                    onProgress(currentOffset.toInt(),totalLength.toInt())
                }

                override fun started(task: DownloadTask) {

                }

                override fun warn(task: DownloadTask) {

                }

                override fun completed(task: DownloadTask) {
                    // onComplete runs before the installer opens, so the caller can close its
                    // progress UI first. A cancelled task calls neither callback.
                    onComplete()
                    UpdateUtils.initApk(context, task.file)
                }

                override fun retry(task: DownloadTask, cause: ResumeFailedCause) {

                }

                override fun error(task: DownloadTask, e: Exception) {
                    onComplete()
                    context.toast(R.string.rt_download_apk_fail)
                }

            })
        }

        fun initApk(context: Context, file: File?) {
            if (file != null && file.exists()) {
                val intent = Intent()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".fileProvider". FileProvider throws
                    // if no provider with that authority covers the file's directory.
                    val data = FileProvider.getUriForFile(context, "${context.packageName}.fileProvider", file)
                    // The installer app needs this grant to read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(data, "application/vnd.android.package-archive")
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                }
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Intent.ACTION_VIEW
                context.startActivity(intent)
            } else {
                context.toast(R.string.rt_download_apk_fail)
            }
        }
    }
}
