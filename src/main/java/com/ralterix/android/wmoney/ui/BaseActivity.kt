package com.ralterix.android.wmoney.ui

import androidx.appcompat.app.AppCompatActivity
import com.ralterix.android.wmoney.extensions.showToast as toast

/** The base of the app's secondary screens. */
open class BaseActivity : AppCompatActivity() {
    fun showToast(message: String) = toast(message)
}
