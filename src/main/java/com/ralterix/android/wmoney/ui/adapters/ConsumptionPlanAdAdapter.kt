/*
 * Binds consumption plan rows on top of BaseListAdAdapter by filling in the title and description.
 * Holders whose position reports the ad view type also get a time label numbered by a running
 * count of plan items. The overrides supply the layout, view and type ids used by the base class.
 */
package com.ralterix.android.wmoney.ui.adapters

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralterix.android.wmoney.R
import model.ConsumptionPlanItem

class ConsumptionPlanAdAdapter(activity: FragmentActivity) : BaseListAdAdapter<ConsumptionPlanItem>(activity) {

    // Counts plan items (not ads) up to and including the given position.
    fun countItemsUpTo(position: Int): Int {
        // Empty data gives 0. Otherwise only the first position + 1 entries are checked, so
        // entries [plan, ad, plan] at position 2 give 2. A layoutPosition of -1 becomes take(0),
        // which gives 0.
        return if (data.isEmpty()) {
            0
        } else {
            data.take(position + 1).count { item -> item is ConsumptionPlanItem }
        }
    }


    override fun onBindItem(holder: BaseViewHolder, item: ConsumptionPlanItem) {
        val tvTime = holder.getViewOrNull<TextView>(R.id.M2)
        val tvTitle = holder.getViewOrNull<TextView>(R.id.L1)
        val tvDesc = holder.getViewOrNull<TextView>(R.id.u2)

        if (getItemViewType(holder.layoutPosition) == adViewType) {
            val itemPosition = countItemsUpTo(holder.layoutPosition)
            // A count of 0 leaves the label as it was. A count of 3 with the label "Step" shows
            // "Step3", with no separator.
            if (itemPosition > 0){
                tvTime?.text = "${item.label()}$itemPosition"
            }
        }
        tvTitle?.text = item.title()
        tvDesc?.text = item.description()
    }

    override val adViewId: Int
        get() = R.id.Y2
    override val adLayoutId: Int
        get() = R.layout.Q
    override val adViewType: Int
        get() = 1

    override val itemLayoutId: Int
        get() = R.layout.R

    override fun getSpanSize(): Int {
        return 11
    }

    override fun getColumnCount(): Int {
        return 1
    }


}
