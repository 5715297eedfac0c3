/*
 * Stand-in for the maker's ad SDK (an ad service, not rebuilt here): no ads are fetched. Each slot
 * gets a plain placeholder and its callbacks run.
 */
package com.ralterix.android.ad.core

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

object AdLoaders {
    /** An insert ad: a plain placeholder dialog. */
    fun showInsertAd(activity: Activity) {
        Dialog(activity).apply {
            setContentView(placeholder(activity, "广告（插屏）"))
            show()
        }
    }

    /** A feed ad: a plain placeholder in [container], then [onShow]. */
    fun loadFeed(activity: Activity, container: ViewGroup, onShow: () -> Unit) {
        container.removeAllViews()
        container.addView(placeholder(activity, "广告"))
        onShow()
    }

    /** A page's interstitial; nothing is fetched, so nothing shows. */
    fun loadAd(activity: Activity) {}

    private fun placeholder(activity: Activity, text: String) = TextView(activity).apply {
        this.text = text
        gravity = Gravity.CENTER
        minHeight = 120
    }
}
