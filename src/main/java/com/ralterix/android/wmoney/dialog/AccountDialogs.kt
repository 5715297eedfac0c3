package com.ralterix.android.wmoney.dialog

import android.app.Activity
import com.ralterix.android.wmoney.utils.DialogUtils

object AccountDialogs {
    /** Asked when an account that is not logged in is to be cancelled. */
    fun showLoginDialog(activity: Activity, onConfirm: () -> Unit) =
        DialogUtils.showConfirmDialog(activity, "您当前未登录，确定注销本机账户吗？", onConfirm)
}
