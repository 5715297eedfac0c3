/*
 * Binds order rows on top of BaseListAdAdapter with the product title, mobile number, creation
 * time and paid amount. Whether the mobile and time fields carry a text prefix depends on
 * AgreementPolicy.isAgreed(). The overrides supply the layout, view and type ids the base class
 * uses.
 */
package com.ralterix.android.wmoney.ui.adapters

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralterix.android.repository.network.api.model.OrderListBean
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.utils.AgreementPolicy

class OrderAdapter(activity: FragmentActivity) : BaseListAdAdapter<OrderListBean>(activity) {

    override fun onBindItem(holder: BaseViewHolder, item: OrderListBean) {
        val tvMobile = holder.getViewOrNull<TextView>(R.id.t2)
        val orderTime = holder.getViewOrNull<TextView>(R.id.J2)
        val goodsTitle = holder.getViewOrNull<TextView>(R.id.q2)
        val tvPrice = holder.getViewOrNull<TextView>(R.id.k2)
        goodsTitle?.text = item.product_title
        // When the policy is agreed, the raw mobile number is shown, with null becoming an empty
        // string. Otherwise the text is prefixed with the label for mobile number.
        tvMobile?.text = if (AgreementPolicy.isAgreed()) item.mobile ?: "" else "手机号：${item.mobile}"
        // This follows the same rule as the mobile field, but the prefix labels the order time.
        orderTime?.text = if (AgreementPolicy.isAgreed()) item.create_time ?: "" else "下单时间：${item.create_time}"
        // The amount is shown after a ¥ sign exactly as the model holds it, with no formatting.
        tvPrice?.text = "¥${item.pay_amount}"
    }

    override val adViewId: Int
        get() = R.id.Y2
    override val adLayoutId: Int
        get() = R.layout.Q
    override val adViewType: Int
        get() = 1

    override val itemLayoutId: Int
        get() = R.layout.Z

    override fun getSpanSize(): Int {
        return 3
    }

    override fun getColumnCount(): Int {
        return 1
    }

}
