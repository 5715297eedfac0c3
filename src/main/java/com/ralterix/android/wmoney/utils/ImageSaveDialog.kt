/*
 * Decodes a drawable resource into a bitmap, inserts a MediaStore image row named with the current
 * time in milliseconds, and writes the bitmap into that row as PNG. A caught exception gives
 * false, and onResult then runs synchronously on the caller's thread.
 */
package com.ralterix.android.wmoney.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore

/** Saves a bundled image to the gallery and reports whether it was written. */
class ImageSaveDialog(private val context: Context) {
    fun show(resId: Int, onResult: (Boolean) -> Unit) {
        val saved = try {
            val bitmap = BitmapFactory.decodeResource(context.resources, resId)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "img" + System.currentTimeMillis())
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // With no row URI or no bitmap, nothing is written and the result is false. Otherwise
            // the result is compress's own success flag.
            uri != null && bitmap != null && context.contentResolver.openOutputStream(uri)!!.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        } catch (e: Exception) {
            false
        }
        onResult(saved)
    }
}
