/*
 * Binds each tab entry to a TextView by setting its name and its selected flag. The selected flag
 * lets any state-list resource on that view switch to its selected look.
 */
package com.ralterix.android.wmoney.ui.adapters

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralterix.android.wmoney.R
import model.GoodsTabItem

class GoodsNewTabTypeAdapter : BaseQuickAdapter<GoodsTabItem, BaseViewHolder>(R.layout.W) {

    override fun convert(holder: BaseViewHolder, item: GoodsTabItem) {
        val tabView = holder.getView<TextView>(R.id.Q2)
        tabView.text = item.name()
        // This is set on every bind, so a recycled holder also drops a selection from an earlier
        // tab.
        tabView.isSelected = item.selected()
    }
}
