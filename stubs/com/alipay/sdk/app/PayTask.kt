/*
 * Stand-in for Alipay's payment SDK (billing, not served): no payment is made. Every payment
 * answers unpaid ("4000") unless a test sets [answer] itself.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to (answer ?: "4000"), "memo" to "", "result" to "")

    companion object {
        /** The resultStatus the next payments answer; only a test sets it. */
        @Volatile
        var answer: String? = null
    }
}
