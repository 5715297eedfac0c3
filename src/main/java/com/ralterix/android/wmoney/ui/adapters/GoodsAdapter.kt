/*
 * Binds product cards on top of BaseListAdAdapter. It shows the price, the original price struck
 * through with a ¥ prefix, the title, a cover image and a tag background. The cover is loaded
 * asynchronously by Coil from other_config. The overrides give the base class its layout, view and
 * type ids.
 */
package com.ralterix.android.wmoney.ui.adapters

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import coil.Coil
import coil.request.ImageRequest
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralterix.android.repository.network.api.model.GoodsListBean
import com.ralterix.android.wmoney.R

class GoodsAdapter(activity: FragmentActivity) : BaseListAdAdapter<GoodsListBean>(activity) {

    override fun onBindItem(holder: BaseViewHolder, item: GoodsListBean) {
        val ivCover = holder.getViewOrNull<ImageView>(R.id.d0)
        val tagIv = holder.getViewOrNull<ImageView>(R.id.i0)
        val goodsTitle = holder.getViewOrNull<TextView>(R.id.q2)
        val tvPrice = holder.getViewOrNull<TextView>(R.id.k2)
        val tvOriginalPrice = holder.getViewOrNull<TextView>(R.id.m2)
        tvPrice?.text = item.amount
        tvOriginalPrice?.text = "¥${item.cross_amount}"
        // OR-ing keeps any flags already on the paint. Setting it again on a recycled view changes
        // nothing, because the flag is already present.
        tvOriginalPrice?.apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
        goodsTitle?.text = item.title
        ivCover?.apply {
            val url = item.other_config
            // enqueue returns at once, and Coil sets the drawable on this ImageView once the
            // request finishes loading.
            Coil.imageLoader(context).enqueue(
                ImageRequest.Builder(context).data(url).target(this@apply).build()
            )
        }
        // Only the value 1 picks drawable T, and every other value, 0 included, picks U. Both
        // branches set a background, so a recycled holder never keeps the previous item's tag.
        when (item.is_recommend) {
            1 -> {
                tagIv?.setBackgroundResource(R.drawable.T)
            }
            else -> {
                tagIv?.setBackgroundResource(R.drawable.U)
            }
        }

    }

    override val adViewId: Int
        get() = R.id.Y2
    override val adLayoutId: Int
        get() = R.layout.Q
    override val adViewType: Int
        get() = 1

    override val itemLayoutId: Int
        get() = R.layout.T

    override fun getSpanSize(): Int {
        return 3
    }

    override fun getColumnCount(): Int {
        return 2
    }
}
