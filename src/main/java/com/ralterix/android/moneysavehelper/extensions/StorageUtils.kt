/*
 * Forwards the storage permission list and permission requests to the wmoney extensions, and saves
 * the contact QR image through ImageSaveDialog.
 */
package com.ralterix.android.moneysavehelper.extensions

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.extensions.requestStoragePermission
import com.ralterix.android.wmoney.utils.ImageSaveDialog

object StorageUtils {
    /**
     * Backed by a getter, so the list is worked out on each read and follows the device's SDK
     * level.
     */
    val storagePermissions get() = com.ralterix.android.wmoney.extensions.storagePermissions

    /**
     * Passes every argument through unchanged; because explanation is not nullable here, the
     * explanation dialog is always shown before the request.
     */
    fun requestStoragePermission(
        activity: FragmentActivity,
        permissions: List<String>,
        title: String,
        explanation: String,
        deniedMessage: String,
        onGranted: () -> Unit
    ) = activity.requestStoragePermission(permissions, title, explanation, deniedMessage, onGranted)

    /** Saves the contact QR image to the gallery. */
    fun saveQrCodeToAlbum(context: Context) = ImageSaveDialog(context).show(R.mipmap.contact_image) {}
}
