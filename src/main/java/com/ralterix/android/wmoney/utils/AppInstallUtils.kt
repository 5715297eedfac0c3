/*
 * Decides whether a package is installed by asking PackageManager for its info: a successful
 * lookup returns true, and NameNotFoundException returns false. Other exceptions are not caught
 * and reach the caller.
 */
package com.ralterix.android.wmoney.utils

import android.content.Context
import android.content.pm.PackageManager

/** Whether a payment app is installed, by its package name. */
object AppInstallUtils {
    fun isWechatInstalled(context: Context) = isInstalled(context, "com.tencent.mm")

    fun isAlipayInstalled(context: Context) = isInstalled(context, "com.eg.android.AlipayGphone")

    private fun isInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
