/*
 * Binds TemplateBean items with the item_effect layout. The view holder's bindItem does all the
 * field filling, using the context given at construction for image loading and the preview click.
 */
package com.solnevik.rhythm.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.solnevik.rhythm.R
import com.solnevik.rhythm.beans.TemplateBean
import me.drakeet.multitype.ItemViewBinder

class EffectItemBinder(var context: Context) :
    ItemViewBinder<TemplateBean, EffectViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EffectViewHolder {
        val root = inflater.inflate(R.layout.item_effect, parent, false)
        return EffectViewHolder(root)
    }

    override fun onBindViewHolder(holder: EffectViewHolder, item: TemplateBean) {
        holder.bindItem(context, item)
    }

}
