package com.ralterix.android.wmoney.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** The privacy consent asked at start-up. */
class PrivacyDialog(
    private val activity: Activity,
    private val needEnter: Boolean,
    private val onPositive: () -> Unit,
    private val onNegative: () -> Unit
) {
    fun showDialog() {
        AlertDialog.Builder(activity)
            .setTitle("用户协议与隐私政策")
            .setMessage(
                "欢迎使用！我们依据《用户协议》和《隐私政策》处理您的个人信息，仅用于向您提供服务。" +
                    "请您阅读并同意后开始使用。"
            )
            .setCancelable(false)
            .setPositiveButton(if (needEnter) "同意并进入" else "同意") { _, _ -> onPositive() }
            .setNegativeButton("不同意") { _, _ -> onNegative() }
            .show()
    }
}
