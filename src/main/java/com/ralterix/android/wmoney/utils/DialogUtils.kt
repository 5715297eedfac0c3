/*
 * Builds and shows AlertDialogs for confirmation, account cancellation, contacting service,
 * agreement consent and payment success. Each dialog's positive button runs the caller's lambda.
 * Every builder calls show() at once, so callers never hold the dialog, except the contact dialog,
 * which passes it to its callback.
 */
package com.ralterix.android.wmoney.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** The app's dialogs. */
object DialogUtils {
    fun showConfirmDialog(context: Context, message: String, onConfirm: () -> Unit) =
        confirm(context, "温馨提示", message, "确定", onConfirm)

    /** The warning before an account is cancelled. */
    fun showCancelAccountDialog(
        context: Context,
        message: String = "账号注销后，您的账户信息将被删除，请谨慎操作",
        onConfirm: () -> Unit
    ) = confirm(context, "注销账号", message, "确定注销", onConfirm)

    /**
     * Shared by both confirm helpers. The negative button has no listener, so tapping it only
     * dismisses the dialog. The positive button dismisses the dialog and runs onConfirm.
     */
    private fun confirm(context: Context, title: String, message: String, positive: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton(positive) { _, _ -> onConfirm() }
            .show()
    }

    /** The contact dialog: offers to save the service QR image; [onSave] gets the dialog. */
    fun showContactServiceDialog(context: Context, onSave: (Dialog) -> Unit) {
        val dialog = AlertDialog.Builder(context)
            .setTitle("联系客服")
            .setMessage("保存客服二维码到相册，用微信扫码添加客服")
            .setNegativeButton("关闭", null)
            .setPositiveButton("保存二维码", null)
            .show()
        // This has to come after show(), because getButton returns null before then. Replacing the
        // listener also stops AlertDialog from closing itself on the tap, so closing is left to
        // onSave, which is why it is handed the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onSave(dialog) }
    }

    fun showAgreementDialog(context: Context, text: CharSequence, onAgree: () -> Unit) {
        val dialog = AlertDialog.Builder(context)
            .setTitle("用户协议及隐私政策")
            .setMessage(text)
            .setNegativeButton("不同意", null)
            .setPositiveButton("同意") { _, _ -> onAgree() }
            .show()
        // The message TextView exists only after show(). LinkMovementMethod makes ClickableSpans
        // in the text, such as AgreementSpan, respond to taps. The safe call covers a lookup that
        // returns null.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog, so only
     * the two buttons close it and one of onClose or onContact runs.
     */
    fun showPaySuccessDialog(activity: Activity, message: String, onClose: () -> Unit, onContact: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("支付成功")
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("关闭") { _, _ -> onClose() }
            .setPositiveButton("联系客服") { _, _ -> onContact() }
            .show()
    }
}
