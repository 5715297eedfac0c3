/* Stand-in for the list-adapter library 3.x (not served): a RecyclerView holder with view look-ups. */
package com.chad.library.adapter.base.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun <T : View> getView(id: Int): T = itemView.findViewById(id)

    fun <T : View> getViewOrNull(id: Int): T? = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?): BaseViewHolder = apply { getView<TextView>(id).text = text }

    fun setGone(id: Int, gone: Boolean): BaseViewHolder =
        apply { getView<View>(id).visibility = if (gone) View.GONE else View.VISIBLE }
}
