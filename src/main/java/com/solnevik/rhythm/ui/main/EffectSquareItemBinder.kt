/*
 * Counterpart of EffectItemBinder for items whose isSquare() is true. It differs only in inflating
 * item_effect_square and reuses EffectViewHolder, so this layout must carry the same view IDs.
 */
package com.solnevik.rhythm.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.TemplateBean
import me.drakeet.multitype.ItemViewBinder

class EffectSquareItemBinder(var context: Context) :
    ItemViewBinder<TemplateBean, EffectViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EffectViewHolder {
        val root = inflater.inflate(R.layout.item_effect_square, parent, false)
        return EffectViewHolder(root)
    }

    override fun onBindViewHolder(holder: EffectViewHolder, item: TemplateBean) {
        holder.bindItem(context, item)
    }

}
