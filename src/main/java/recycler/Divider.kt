/*
 * Adds fixed spacing around RecyclerView items through an ItemDecoration. Its orientation and size
 * are set in the block passed to divider(), which then attaches the decoration to the list.
 */
package recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralterix.android.wmoney.views.divider.DividerOrientation

/** Spacing between a list's items. */
class DefaultDecoration : RecyclerView.ItemDecoration() {
    private var orientation = DividerOrientation.HORIZONTAL
    /** The space, in dp when [inDp], else in pixels. */
    var space = 0
        private set
    private var inDp = false

    fun setOrientation(value: DividerOrientation) {
        orientation = value
    }

    fun setSpace(value: Int, dp: Boolean = false) {
        space = value
        inDp = dp
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // dp values are converted at layout time using the screen density, and toInt truncates: 3
        // dp at density 2.75 gives 8.25, which becomes 8 px.
        val space = if (inDp) (space * view.resources.displayMetrics.density).toInt() else space
        when (orientation) {
            // HORIZONTAL leaves the space below each item, and VERTICAL leaves it to the right.
            DividerOrientation.HORIZONTAL -> outRect.set(0, 0, 0, space)
            DividerOrientation.VERTICAL -> outRect.set(0, 0, space, 0)
            // GRID puts half the space on every side, so neighbouring items sum to the full gap.
            // With an odd space one pixel is lost: 9 gives 4 + 4 = 8.
            DividerOrientation.GRID -> outRect.set(space / 2, space / 2, space / 2, space / 2)
        }
    }
}

fun RecyclerView.divider(block: DefaultDecoration.() -> Unit): DefaultDecoration =
    DefaultDecoration().apply(block).also { addItemDecoration(it) }
