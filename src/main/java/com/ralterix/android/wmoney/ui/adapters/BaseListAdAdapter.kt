/*
 * A RecyclerView adapter that mixes items of T with a single AdEntry marker in data, giving the ad
 * its own view type, layout and full-width row. setData rebuilds data and places the marker;
 * attachTo installs a GridLayoutManager whose span lookup reads the same data list. Subclasses
 * supply layouts, the ad view id and type, and bind each item; item and child-view clicks go to
 * listeners registered here.
 */
package com.ralterix.android.wmoney.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralterix.android.ad.core.AdLoaders

/**
 * A list of [T] with one ad entry among them. The grid has getColumnCount() columns of
 * getSpanSize() spans each; an ad takes the whole row.
 */
abstract class BaseListAdAdapter<T>(private val activity: FragmentActivity) : RecyclerView.Adapter<BaseViewHolder>() {

    /** The entries: items, and [AdEntry] where the ad goes. */
    val data: MutableList<Any> = mutableListOf()
    /**
     * View ids inside an item whose clicks go to onChildClick; binding reads this, so it takes
     * effect for rows bound after it is set.
     */
    private var childClickIds = intArrayOf()
    private var onChildClick: ((viewId: Int, data: T, view: View, position: Int) -> Unit)? = null
    private var onItemClick: ((data: T, position: Int) -> Unit)? = null

    /**
     * A single marker matched by identity (===) in data, the span lookup and the view type.
     */
    object AdEntry

    abstract val adViewId: Int
    abstract val adLayoutId: Int
    abstract val adViewType: Int
    abstract val itemLayoutId: Int

    abstract fun onBindItem(holder: BaseViewHolder, item: T)
    abstract fun getSpanSize(): Int
    abstract fun getColumnCount(): Int

    /** Shows [list], with the ad after its first [AD_POSITION] items (at its end when shorter). */
    fun setData(list: List<T>) {
        data.clear()
        data.addAll(list as List<Any>)
        // For example, 5 items put the ad at index 2, after two items; 1 item puts it at index 1,
        // last; an empty list gets no ad.
        if (list.isNotEmpty()) data.add(minOf(AD_POSITION, list.size), AdEntry)
        notifyDataSetChanged()
    }

    fun attachTo(recyclerView: RecyclerView) {
        // For example, 2 columns with span size 3 give 6 spans: each item takes 3 and the ad takes
        // all 6.
        val columns = getColumnCount() * getSpanSize()
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, columns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // this@ is needed because the lookup's own getSpanSize(position) shadows the
                // adapter's.
                override fun getSpanSize(position: Int) =
                    if (data[position] === AdEntry) columns else this@BaseListAdAdapter.getSpanSize()
            }
        }
        recyclerView.adapter = this
    }

    fun setChildClickIds(vararg ids: Int) {
        childClickIds = ids
    }

    fun setOnItemChildViewClickListener(listener: (viewId: Int, data: T, view: View, position: Int) -> Unit) {
        onChildClick = listener
    }

    fun setOnItemClickListener(listener: (data: T, position: Int) -> Unit) {
        onItemClick = listener
    }

    override fun getItemCount() = data.size

    /**
     * Items all use type 0, so adViewType must differ from it or items would inflate the ad
     * layout.
     */
    override fun getItemViewType(position: Int) = if (data[position] === AdEntry) adViewType else ITEM_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BaseViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(if (viewType == adViewType) adLayoutId else itemLayoutId, parent, false)
    )

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val entry = data[position]
        if (entry === AdEntry) {
            // The ad row loads its feed on every bind and returns before the listeners are set, so
            // taps on it reach no item callback.
            AdLoaders.loadFeed(activity, holder.getView(adViewId)) {}
            return
        }
        val item = entry as T
        // layoutPosition is read at click time and counts the ad row, so with the ad at index 2
        // the next item reports 3.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item, holder.layoutPosition) }
        childClickIds.forEach { id ->
            holder.getViewOrNull<View>(id)?.setOnClickListener { onChildClick?.invoke(id, item, it, holder.layoutPosition) }
        }
        // The subclass binds after the listeners are set, so it can still replace them on the same
        // views.
        onBindItem(holder, item)
    }

    private companion object {
        const val ITEM_VIEW_TYPE = 0
        const val AD_POSITION = 2
    }
}
