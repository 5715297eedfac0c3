/*
 * Opens MainActivity in a given variant, switches to one of its tabs, and drives the money-saving
 * tools, bookkeeping, wheel and BMI pages through their views. openTab agrees to the privacy
 * consent only while it is not yet agreed, then clicks the tab at the given index. page() then
 * finds the single attached fragment of the wanted type. The same page can sit at a different tab
 * index per variant: the wheel is tab 2 in variant A and tab 1 in variant C.
 */
package com.ralterix.android.wmoney

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralterix.android.wmoney.event.RefreshBookkeepingEvent
import androidx.fragment.app.Fragment
import com.ralterix.android.wmoney.ui.MainActivity
import com.ralterix.android.wmoney.ui.fragment.AmusementWheelFragment
import com.ralterix.android.wmoney.ui.fragment.BookkeepingFragment
import com.ralterix.android.wmoney.ui.fragment.MoneySavingToolsFragment
import com.ralterix.android.wmoney.ui.fragment.TabBmiFragment
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.MMKVUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ToolTabsTest : AppTest() {

    /** MainActivity of [variant] showing its tab [index]; the page's views are looked up in it. */
    private fun openTab(variant: String, index: Int): MainActivity {
        setting("variant", variant)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        if (!AgreementPolicy.isAgreed()) clickDialog(DialogInterface.BUTTON_POSITIVE)
        activity.view<ViewGroup>(R.id.llTab).getChildAt(index).performClick()
        idle()
        return activity
    }

    /** The view of the page of type [F] that MainActivity shows. */
    private inline fun <reified F : Fragment> MainActivity.page() =
        supportFragmentManager.fragments.filterIsInstance<F>().single().requireView()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row is
     * scrolled to and the looper idled first. A null that remains makes the !! throw.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun moneySavingToolsListPlansAndSkills() {
        val activity = openTab("A", 1)
        val plans = activity.page<MoneySavingToolsFragment>().findViewById<RecyclerView>(R.id.rvPlans)
        val titles = activity.resources.getStringArray(R.array.plan_titles)
        // The count is the plan titles plus one. Row 2 holds the ad stub's placeholder, since
        // AdLoaders.loadFeed puts a TextView reading 广告 first in the container it is given.
        assertEquals(titles.size + 1, plans.adapter!!.itemCount)
        assertEquals(titles[0], plans.row(0).findViewById<TextView>(R.id.L1).text.toString())
        assertEquals(activity.resources.getStringArray(R.array.plan_descriptions)[0], plans.row(0).findViewById<TextView>(R.id.u2).text.toString())
        assertEquals("广告", (plans.row(2).findViewById<ViewGroup>(R.id.Y2).getChildAt(0) as TextView).text)

        val skills = activity.page<MoneySavingToolsFragment>().findViewById<RecyclerView>(R.id.rvSkills)
        assertEquals(activity.resources.getStringArray(R.array.life_skills)[1], skills.row(1).findViewById<TextView>(R.id.M1).text.toString())
        assertEquals(View.GONE, skills.row(0).findViewById<View>(R.id.i2).visibility)
        assertEquals(View.VISIBLE, skills.row(1).findViewById<View>(R.id.i2).visibility)
    }

    @Test
    fun bookkeepingKeepsEachUsersEntries() {
        var page = openTab("D", 1).page<BookkeepingFragment>()
        fun add(amount: String, note: String) {
            page.findViewById<EditText>(R.id.etAmount).setText(amount)
            page.findViewById<EditText>(R.id.etNote).setText(note)
            page.findViewById<View>(R.id.btnAdd).performClick()
        }
        // An empty amount and a non-number are both refused with the same toast and add nothing,
        // so the total below counts only the two valid entries: 12.5 + 3 = 15.50.
        for (refused in listOf("", "abc")) {
            add(refused, "无效")
            assertEquals("请输入有效的金额", toast())
        }
        add("12.5", "午饭")
        add("3", "公交")
        assertEquals("合计：15.50", page.text(R.id.tvTotal))
        assertEquals(2, page.findViewById<ListView>(R.id.lvEntries).adapter.count)

        page = openTab("D", 1).page<BookkeepingFragment>()
        assertEquals("kept on the device", "合计：15.50", page.text(R.id.tvTotal))

        // Switching the stored user_id to 5 and posting RefreshBookkeepingEvent makes the page
        // reload for a user with no entries. Total and list empty out, so entries are kept per
        // user id.
        MMKVUtil.put("user_id", "5")
        EventBus.getDefault().post(RefreshBookkeepingEvent(System.currentTimeMillis()))
        idle()
        assertEquals("合计：0.00", page.text(R.id.tvTotal))
        assertEquals(0, page.findViewById<ListView>(R.id.lvEntries).adapter.count)
    }

    @Test
    fun wheelPicksOneOfItsOptions() {
        for ((variant, index) in listOf("A" to 2, "C" to 1)) {
            val page = openTab(variant, index).page<AmusementWheelFragment>()
            page.findViewById<View>(R.id.btnSpin).performClick()
            assertTrue(page.text(R.id.tvResult) in page.resources.getStringArray(R.array.wheel_options))
        }
    }

    @Test
    fun bmiIsComputedFromHeightAndWeight() {
        val page = openTab("C", 2).page<TabBmiFragment>()
        fun calc(height: String, weight: String) {
            page.findViewById<EditText>(R.id.etHeight).setText(height)
            page.findViewById<EditText>(R.id.etWeight).setText(weight)
            page.findViewById<View>(R.id.btnCalc).performClick()
        }
        // 65 / 1.70² = 65 / 2.89 ≈ 22.49, shown as 22.5 and rated 正常. 90 / 2.89 ≈ 31.14 gives 31.1
        // and 肥胖.
        calc("170", "65")
        assertEquals("BMI 22.5 正常", page.text(R.id.tvResult))
        calc("170", "90")
        assertEquals("BMI 31.1 肥胖", page.text(R.id.tvResult))
        for ((height, weight) in listOf("" to "65", "170" to "0")) {
            calc(height, weight)
            assertEquals("请输入有效的身高和体重", toast())
        }
    }
}
