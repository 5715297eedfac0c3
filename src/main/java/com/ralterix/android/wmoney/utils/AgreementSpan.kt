package com.ralterix.android.wmoney.utils

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity

/** A link in an agreement text: coloured, and a tap opens [url] titled [title]. */
class AgreementSpan(private val url: String, private val color: Int, private val title: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        SimpleBrowserActivity.start(widget.context, url, title)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = false
    }
}

/** [text] with [span] over all of it. */
fun spanText(text: CharSequence, span: Any): SpannableString =
    SpannableString(text).apply { setSpan(span, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
