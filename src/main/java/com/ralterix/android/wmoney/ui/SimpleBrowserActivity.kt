/*
 * Opens a WebView on the url extra with the title extra in the title bar; start() builds the
 * intent with both extras. The back arrow finishes the activity.
 */
package com.ralterix.android.wmoney.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralterix.android.wmoney.databinding.ActivitySimpleBrowserBinding

/** Shows one web page under a title bar. */
class SimpleBrowserActivity : BaseActivity() {
    /**
     * Assigned in onCreate before any view is used.
     */
    private lateinit var binding: ActivitySimpleBrowserBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimpleBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.titleBar.tvTitle.text = intent.getStringExtra(EXTRA_TITLE)
        binding.titleBar.ivBack.setOnClickListener { finish() }
        // A missing url extra loads an empty string.
        binding.webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    companion object {
        /**
         * Keys shared by start() and onCreate; both sides must use the same names.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, SimpleBrowserActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
