package com.ralterix.android.wmoney.extensions

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

fun Fragment.showToast(message: String) = requireContext().showToast(message)

/** The permissions that saving to the gallery needs on this release. */
val storagePermissions: List<String>
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/**
 * Asks for the storage permission, with an explanation first when [explanation] is given, and
 * runs [onGranted] once it is granted; otherwise shows [deniedMessage].
 */
fun FragmentActivity.requestStoragePermission(
    permissions: List<String> = storagePermissions,
    title: String? = null,
    explanation: String? = null,
    deniedMessage: String = "请授予存储权限",
    onGranted: () -> Unit
) {
    val request = PermissionX.init(this).permissions(permissions)
    if (explanation != null) {
        request.explainReasonBeforeRequest().onExplainRequestReason { scope, denied ->
            scope.showRequestReasonDialog(denied, listOfNotNull(title, explanation).joinToString("\n"), "确定", "取消")
        }
    }
    request.request { allGranted, _, _ ->
        if (allGranted) onGranted() else showToast(deniedMessage)
    }
}
