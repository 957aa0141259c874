/*
 * Binds TemplateBean items into item_main rows whose holder can host an IjkVideoView inside
 * videoWrap. Each bind fills the cover and text through VH.bindItem. It also wires a click on
 * videoWrap that toggles playback and logs a tracking event. The player is handed in from outside
 * through attach or setVideoView. The holder only shows or hides the play icon and progress bar to
 * mirror the player's state.
 */
package com.solnevik.rhythm.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solnevik.lib_ijkplayer.IjkVideoView
import com.solnevik.rhythm.App
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.ext.load
import com.solnevik.rhythm.utils.TrackUtils

import me.drakeet.multitype.ItemViewBinder

class MainItemBinder : ItemViewBinder<TemplateBean, MainItemBinder.VH>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH {
        val view = inflater.inflate(R.layout.item_main, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, item: TemplateBean) {
        holder.bindItem(item)
        // The listener is set again on every bind, so it always refers to the item now bound. The
        // event falls back to a fixed label when the name is null.
        holder.videoWrap.setOnClickListener {
            holder.videoClick()
            TrackUtils.onEvent(App.get(), "template.C", item.name ?: "无名称的模板")
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val videoWrap:ViewGroup = itemView.findViewById(R.id.videoWrap)
        val iv_play:ImageView = itemView.findViewById(R.id.iv_play)
        val iv_cover:ImageView = itemView.findViewById(R.id.iv_cover)
        val tv_music:TextView = itemView.findViewById(R.id.tv_music)
        val tv_duration:TextView = itemView.findViewById(R.id.tv_duration)

        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        /**
         * Null until attach or setVideoView is called; videoClick ignores clicks while it is null.
         */
        private var videoView:IjkVideoView? = null

        fun getVideoView(): IjkVideoView? {
            return videoView
        }

        fun setVideoView(videoView: IjkVideoView?) {
            this.videoView = videoView
        }

        fun bindItem(item: TemplateBean) {
            // A recycled holder shows the play icon again. The duration is time plus an
            // apostrophe, so 15 becomes 15'.
            iv_play.visibility = View.VISIBLE
            iv_cover.load(item.imgUrl)
            tv_music.text = item.audioName
            tv_duration.text = "${item.time}'"
        }

        fun videoClick() {
            if (videoView != null) {
                if (videoView!!.isPlaying) {
                    pause()
                } else {
                    resume()
                }
            }
        }

        fun pause() {
            videoView?.pause()
            iv_play.visibility = View.VISIBLE
        }

        fun resume() {
            videoView?.resume()
            iv_play.visibility = View.GONE
        }

        /**
         * loading and playing only toggle the progress bar; the caller decides when the player is
         * buffering or playing.
         */
        fun loading(){
            progressBar.visibility = View.VISIBLE
        }

        fun playing(){
            progressBar.visibility = View.GONE
        }

        fun attach(videoView: IjkVideoView) {
            // The player fills videoWrap in both width and height.
            videoWrap.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            this.videoView = videoView
            iv_play.visibility = View.GONE
        }

        /**
         * Removes the player from whatever parent now holds it, not only videoWrap, so it can be
         * added to another holder; the play icon comes back.
         */
        fun detach(videoView: IjkVideoView) {
            if (videoView.parent != null) {
                val viewgroup = videoView.parent as ViewGroup
                viewgroup.removeView(videoView)
            }
            iv_play.visibility = View.VISIBLE
        }


    }
}
