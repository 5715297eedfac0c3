/*
 * Shows a full-width confirm popup over an activity, set up through a fluent builder. builder()
 * starts from defaults, each setter stores a value and returns the builder, and build() creates
 * the window, which copies the four texts into its inflated views. Gravity and onConfirm are read
 * from the builder when the window is shown and tapped, so later builder changes affect those two
 * but not the texts.
 */
package com.ralterix.android.wmoney.views

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import com.ralterix.android.wmoney.databinding.PopupConfirmBinding

/** A confirm window with a title, a message and cancel and confirm buttons. */
class ConfirmPopupWindow private constructor(private val builder: ConfirmPopupWindowBuilder) :
    PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    private val binding = PopupConfirmBinding.inflate(builder.activity.layoutInflater)

    init {
        contentView = binding.root
        // Focusable lets the popup take key input such as the back key.
        isFocusable = true
        binding.tvTitle.text = builder.title
        binding.tvMessage.text = builder.message
        binding.tvCancel.text = builder.cancelText
        binding.tvConfirm.text = builder.confirmText
        binding.tvCancel.setOnClickListener { dismiss() }
        binding.tvConfirm.setOnClickListener {
            // Dismissing first means the window is already closed when the confirm action runs,
            // for example when that action opens another screen.
            dismiss()
            builder.onConfirm()
        }
    }

    fun show() = showAtLocation(builder.activity.window.decorView, builder.gravity, 0, 0)

    /**
     * The constructor is private, so builders come only from the companion's builder(activity).
     */
    class ConfirmPopupWindowBuilder private constructor(val activity: Activity) {
        var title = ""
        var message = ""
        var cancelText = "取消"
        var confirmText = "确定"
        var gravity = Gravity.CENTER
        var onConfirm: () -> Unit = {}

        fun title(text: String) = apply { title = text }
        fun message(text: String) = apply { message = text }
        fun cancelText(text: String) = apply { cancelText = text }
        fun confirmText(text: String) = apply { confirmText = text }
        fun gravity(value: Int) = apply { gravity = value }
        fun onConfirm(action: () -> Unit) = apply { onConfirm = action }
        fun build() = ConfirmPopupWindow(this)

        companion object {
            fun builder(activity: Activity) = ConfirmPopupWindowBuilder(activity)
        }
    }
}
