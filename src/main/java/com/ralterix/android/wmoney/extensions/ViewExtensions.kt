package com.ralterix.android.wmoney.extensions

import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.ralterix.android.wmoney.R

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/** A click listener that drops taps coming within [interval] ms of the last one. */
fun View.setOnDebounceClickListener(interval: Long = 500, action: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= interval) {
            last = now
            action(it)
        }
    }
}

/** The selected tab title: bold, larger and in the accent colour. */
fun TextView.applyTabSelected() {
    setTypeface(null, Typeface.BOLD)
    textSize = 14f
    setTextColor(context.getColor(R.color.f))
}

fun TextView.applyTabUnselected() {
    setTypeface(null, Typeface.NORMAL)
    textSize = 12f
    setTextColor(Color.parseColor("#666666"))
}
