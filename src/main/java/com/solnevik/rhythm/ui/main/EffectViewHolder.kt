/*
 * Fills one template card: loads the cover image with rounded corners and sets the name, picture
 * limit and duration text. It also wires the play button to open the preview screen and record a
 * click event. Views are looked up by ID on every bind, so each layout used with this holder needs
 * iv_cover, tv_music, tv_maxChoicePic, tv_audioTime and iv_play.
 */
package com.solnevik.rhythm.ui.main

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.TemplateBean
import com.solnevik.rhythm.ui.preview.PreViewEffectActivity
import com.solnevik.rhythm.utils.CoverDrawable
import com.solnevik.rhythm.utils.DensityUtils
import com.solnevik.rhythm.utils.TrackUtils
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class EffectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    @SuppressLint("SetTextI18n")
    fun bindItem(context: Context, item: TemplateBean) {
        (Glide.with(context).load(item.imgUrl)
            .placeholder(
                CoverDrawable(itemView.findViewById(R.id.iv_cover))
            ))
            .apply(
                RequestOptions.bitmapTransform(
                    RoundedCornersTransformation(
                        DensityUtils.dp2px(context, 8f),
                        0
                    )
                )
            )
            .into(itemView.findViewById<ImageView>(R.id.iv_cover))
        itemView.findViewById<TextView>(R.id.tv_music).text = item.name
        itemView.findViewById<TextView>(R.id.tv_maxChoicePic).text =
            item.imgMaxNum.toString()//最大图片数量限制
        // Shows the duration followed by a space and the double-prime sign U+2033.
        itemView.findViewById<TextView>(R.id.tv_audioTime).text = "${item.time} \u2033"
        itemView.findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            PreViewEffectActivity.start(context, item)
            TrackUtils.onEvent(context,"template.C")//点击预览视频
        }
    }
}
