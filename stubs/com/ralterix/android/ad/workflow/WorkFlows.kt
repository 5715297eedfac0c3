/*
 * Stand-in for the maker's ad SDK: the start-up work flow. Its one step is the privacy consent,
 * asked through the callback until it is given once; then the flow finishes.
 */
package com.ralterix.android.ad.workflow

import android.app.Activity
import android.content.Context
import com.ralterix.android.ad.core.FlowChain

object WorkFlows {
    interface Callback {
        fun showPrivacyDialog(chain: FlowChain, needEnter: Boolean)
        fun onWorkFlowsFinished() {}
    }

    fun start(activity: Activity, callback: Callback) {
        if (isPrivacyAgreed(activity)) {
            callback.onWorkFlowsFinished()
            return
        }
        callback.showPrivacyDialog(object : FlowChain {
            override fun proceed(block: () -> Unit) {
                prefs(activity).edit().putBoolean(KEY_AGREED, true).apply()
                block()
                callback.onWorkFlowsFinished()
            }

            override fun abort() {
                activity.finishAffinity()
            }
        }, true)
    }

    fun isPrivacyAgreed(context: Context) = prefs(context).getBoolean(KEY_AGREED, false)

    private fun prefs(context: Context) = context.getSharedPreferences("ad_workflow", Context.MODE_PRIVATE)

    private const val KEY_AGREED = "privacy_agreed"
}
