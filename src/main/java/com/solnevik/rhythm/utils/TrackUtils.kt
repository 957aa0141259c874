/*
 * Logs each analytics event, then sends it to Umeng, Firebase and TalkingData in turn. The
 * labelled overload passes the label directly to Umeng and TalkingData. For Firebase it goes as a
 * "label" string parameter in a Bundle.
 */
package com.solnevik.rhythm.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.tendcloud.tenddata.TCAgent
import com.umeng.analytics.MobclickAgent

class TrackUtils {
    companion object {
        private val debug = false
        fun onEvent(context: Context, eventId: String) {
            LogUtils.d(eventId)
            MobclickAgent.onEvent(context, eventId)
            // Firebase takes only letters, digits and underscores in event names.
            FirebaseAnalytics.getInstance(context).logEvent(eventId.replace('.', '_'), null)
            TCAgent.onEvent(context, eventId)
        }

        fun onEvent(context: Context, eventId: String, label: String) {
            LogUtils.d("$eventId----$label")
            MobclickAgent.onEvent(context, eventId, label)
            val bundle = Bundle()
            bundle.putString("label", label)
            // Uses the same dot-to-underscore mapping as the unlabelled overload, so "photo.save"
            // is logged to Firebase as "photo_save".
            FirebaseAnalytics.getInstance(context).logEvent(eventId.replace('.', '_'), bundle)
            TCAgent.onEvent(context, eventId, label)
        }
    }
}
