/*
 * Shows a contact screen with an animated view and a QR image that the user can save to the device
 * gallery. onCreate inflates the binding and calls initViewComponent, which starts the animation
 * and wires the back and save buttons. In the primary flavor it also sets a dark status bar font
 * and wires the views with ids r1 and H1; H1 saves through ImageSaveDialog once
 * requestStoragePermission grants access. The save button goes through requestSavePermission,
 * which shows loadingView, asks PermissionX for the storage permissions that suit the API level,
 * and on full grant saves the QR image and closes the screen.
 */
package com.ralterix.android.wmoney.ui.activity

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.gyf.immersionbar.ImmersionBar
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityContactServiceBinding
import com.ralterix.android.wmoney.extensions.setOnDebounceClickListener
import com.ralterix.android.wmoney.extensions.requestStoragePermission
import com.ralterix.android.wmoney.ui.BaseActivity
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.ImageSaveDialog
import com.permissionx.guolindev.PermissionX
import java.io.ByteArrayOutputStream

class ContactServiceActivity : BaseActivity() {

    /**
     * Assigned in onCreate before initViewComponent runs, so the view methods can read it.
     */
    lateinit var binding: ActivityContactServiceBinding

    fun onBackClicked(view: View) {
        finish()
    }

    fun onSaveClicked(view: View) {
        requestSavePermission()
    }

    fun initViewComponent() {
        // Only the status bar and the r1 and H1 listeners depend on the flavor; the animation and
        // the two button listeners below are set up in every flavor.
        if (AgreementPolicy.isPrimaryFlavor()) {
            ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init()

            binding.root.findViewById<View>(R.id.r1)?.setOnDebounceClickListener {
                finish()
            }


            binding.root.findViewById<View>(R.id.H1)?.setOnDebounceClickListener {
                requestStoragePermission {
                    // The dialog saves the mipmap resource c, not the imgQr view. It reports the
                    // outcome through the saved flag, and that flag picks the toast.
                    ImageSaveDialog(this).show(R.mipmap.c) { saved ->
                        if (saved)
                            showToast("已保存到手机相册")
                        else
                            showToast("图片保存失败")
                    }
                }
            }
        }

        val animation = AnimationUtils.loadAnimation(this, R.anim.a)
        binding.animView.startAnimation(animation)
        binding.backButton.setOnClickListener { onBackClicked(it) }
        binding.saveButton.setOnClickListener { onSaveClicked(it) }
    }

    /**
     * The ImageView must hold a BitmapDrawable, because the drawable is cast directly. The display
     * name is qr followed by the current epoch milliseconds, so calls made in different
     * milliseconds get different names.
     */
    fun saveQrImageToGallery(context: Context, imageView: ImageView) {
        var bitmap = (imageView.getDrawable() as BitmapDrawable).getBitmap()
        var imageName = "qr" + System.currentTimeMillis();
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, imageName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DESCRIPTION, "Image Description")
        }

        val contentResolver = context.contentResolver
        // insert creates an empty gallery entry and returns its URI. If the URI is null, nothing
        // is written and the method returns.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            val outputStream = ByteArrayOutputStream()
            // The bitmap is first encoded to JPEG at quality 100 in memory. The bytes are then
            // copied to the entry's stream, and use closes that stream even if write throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            val imageBytes = outputStream.toByteArray()
            contentResolver.openOutputStream(it)?.use { os ->
                os.write(imageBytes)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactServiceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewComponent()
    }

    override fun onResume() {
        super.onResume()
        // Hides the indicator whenever the activity resumes, for example after a permission dialog
        // paused it, so the indicator does not stay on screen.
        binding.loadingView.visibility = View.GONE
    }

    fun requestSavePermission() {
        // Shown before the request is made; the result callback hides it on both the granted and
        // the denied path.
        binding.loadingView.visibility = View.VISIBLE
        // From API 33 (TIRAMISU) the media-read permissions are requested, and older releases ask
        // for the external storage pair instead. allGranted is true only when both permissions of
        // the pair are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionX.init(this)
                .permissions(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
                .request { allGranted, grantedList, deniedList ->
                    binding.loadingView.visibility = View.GONE
                    if (allGranted) {
                        // saveQrImageToGallery returns nothing, so the success toast and finish
                        // follow the call directly.
                        saveQrImageToGallery(this, binding.imgQr)
                        showToast("已保存到手机相册")
                        finish()
                    } else {
                        showToast("请授予存储权限")
                    }
                }
        } else {
            PermissionX.init(this)
                .permissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .request { allGranted, grantedList, deniedList ->
                    binding.loadingView.visibility = View.GONE
                    if (allGranted) {
                        saveQrImageToGallery(this, binding.imgQr)
                        showToast("已保存到手机相册")
                        finish()
                    } else {
                        showToast("请授予存储权限")
                    }
                }
        }
    }
}
