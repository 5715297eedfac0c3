/*
 * Shows each string in a row and hides one view only in the first row.
 */
package com.ralterix.android.wmoney.ui.adapters

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralterix.android.wmoney.R

class LifeSkillAdapter :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.Y) {

    override fun convert(holder: BaseViewHolder, item: String) {
        // setGone hides i2 at position 0 and shows it at every other position, so recycled rows
        // are reset each time.
        holder
            .setGone(R.id.i2, holder.layoutPosition == 0)
            .setText(R.id.M1, item)
    }
}
