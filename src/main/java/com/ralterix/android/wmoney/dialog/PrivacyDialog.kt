/*
 * Builds a non-cancelable alert whose message embeds user agreement and privacy policy links made
 * with AgreementSpan, and reports the user's choice through onPositive or onNegative. needEnter
 * changes only the positive button's label.
 */
package com.ralterix.android.wmoney.dialog

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.utils.AgreementSpan
import com.ralterix.android.wmoney.utils.UrlProvider
import com.ralterix.android.wmoney.utils.spanText

/** The privacy consent asked at start-up. */
class PrivacyDialog(
    private val activity: Activity,
    private val needEnter: Boolean,
    private val onPositive: () -> Unit,
    private val onNegative: () -> Unit
) {
    fun showDialog() {
        // One accent colour for both link spans.
        val color = ContextCompat.getColor(activity, R.color.f)
        val message = SpannableStringBuilder("欢迎使用！我们依据")
            .append(spanText("《用户协议》", AgreementSpan(UrlProvider.userAgreementUrl(), color, "用户协议")))
            .append("和")
            .append(spanText("《隐私政策》", AgreementSpan(UrlProvider.privacyPolicyUrl(), color, "隐私政策")))
            .append("处理您的个人信息，仅用于向您提供服务。请您阅读并同意后开始使用。")
        // With setCancelable(false), back presses and outside taps don't dismiss the dialog. The
        // movement method is set on the message view returned after show(), since that view only
        // exists once the dialog is shown; LinkMovementMethod is what passes taps on to clickable
        // spans in a TextView.
        AlertDialog.Builder(activity)
            .setTitle("用户协议与隐私政策")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(if (needEnter) "同意并进入" else "同意") { _, _ -> onPositive() }
            .setNegativeButton("不同意") { _, _ -> onNegative() }
            .show()
            .findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }
}
