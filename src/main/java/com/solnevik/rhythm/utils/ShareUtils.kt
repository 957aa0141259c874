/*
 * Starts other apps for mail, sharing and store pages, and registers a finished video with the
 * MediaStore so other apps can find it.
 */
package com.solnevik.rhythm.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.solnevik.rhythm.R
import java.io.File

object ShareUtils {

    /**
     * Opens a mail app addressed to the feedback address.
     */
    fun sendEmail(context: Context) {
        val address = context.getString(R.string.rt_feedback_email)
        // ACTION_SENDTO with a mailto: URI is answered only by mail apps; no subject or body is
        // added.
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
    }

    /**
     * Records the already written mp4 in the MediaStore so the gallery lists it. createTime is in
     * milliseconds, durationSeconds in seconds. From Android 10 the MediaStore takes no file path:
     * the row gets its own file and the video is copied into it.
     */
    fun saveVideoToAlbum(context: Context, path: String, createTime: Long, durationSeconds: Long, width: Int, height: Int) {
        val file = File(path)
        val values = ContentValues().apply {
            // Before Android 10 the row simply points at the existing file, and nothing is copied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) put(MediaStore.Video.Media.DATA, file.absolutePath)
            put(MediaStore.Video.Media.TITLE, file.nameWithoutExtension)
            put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.DATE_TAKEN, createTime)
            // DATE_TAKEN is kept in milliseconds while DATE_ADDED takes seconds, e.g. a createTime
            // of 5000 ms gives 5.
            put(MediaStore.Video.Media.DATE_ADDED, createTime / 1000)
            // Duration is stored in milliseconds, e.g. 15 seconds gives 15000.
            put(MediaStore.Video.Media.DURATION, durationSeconds * 1000)
            put(MediaStore.Video.Media.SIZE, file.length())
            put(MediaStore.Video.Media.WIDTH, width)
            put(MediaStore.Video.Media.HEIGHT, height)
        }
        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            // If insert returned null, nothing is copied; the source file is left in place either
            // way.
            context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
    }

    /**
     * Share sheet for the video through VideoShareProvider; the result comes back to the activity
     * with request code 10000.
     */
    fun shareVideo(activity: Activity, path: String) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.videoShareProvider", File(path))
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "video/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app picked in the chooser read the content URI without a storage permission
            // of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivityForResult(Intent.createChooser(intent, null), 10000)
    }

    /**
     * The app's store page in the market app, or in the browser when no market app is installed.
     */
    fun startToMarket(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
        } catch (e: ActivityNotFoundException) {
            // This call is not wrapped in a try, so if nothing handles this intent either,
            // ActivityNotFoundException reaches the caller.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
        }
    }
}
