/*
 * Tests MainActivity's consent dialog, its variant-driven bottom tabs and tab switching under
 * Robolectric. launch returns the controller so a test can deliver new intents, and start returns
 * just the activity; both idle after setup. titles reads the tv_tab_title view of each child of
 * llTab, and performClickOnTab clicks a title's parent, the tab itself.
 */
package com.ralterix.android.wmoney

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.ImageView
import android.widget.TextView
import com.ralterix.android.wmoney.ui.MainActivity
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.ui.fragment.AmusementWheelFragment
import com.ralterix.android.wmoney.ui.fragment.BookkeepingFragment
import com.ralterix.android.wmoney.ui.fragment.HomeFragment
import com.ralterix.android.wmoney.ui.fragment.MoneySavingToolsFragment
import com.ralterix.android.wmoney.ui.fragment.MyFragment
import com.ralterix.android.wmoney.ui.fragment.TabBmiFragment
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.UrlProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun start() = launch().get()

    private fun MainActivity.titles() = (0 until view<android.widget.LinearLayout>(R.id.llTab).childCount).map {
        view<android.widget.LinearLayout>(R.id.llTab).getChildAt(it).findViewById<TextView>(R.id.tv_tab_title)
    }

    @Test
    fun consentIsAskedUntilAgreedAndRemembered() {
        val activity = start()
        assertFalse(AgreementPolicy.isAgreed())
        // The consent text carries clickable spans; clicking them in order must open
        // SimpleBrowserActivity with the user agreement url and then the privacy policy url, and
        // the dialog must stay up after both.
        val message = dialog()!!.findViewById<TextView>(android.R.id.message)!!
        assertTrue(message.movementMethod is LinkMovementMethod)
        val links = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(listOf(UrlProvider.userAgreementUrl(), UrlProvider.privacyPolicyUrl()), links.map {
            it.onClick(message)
            nextStarted(activity)!!.also { intent -> assertEquals(SimpleBrowserActivity::class.java.name, intent.component!!.className) }.getStringExtra("url")
        })
        assertTrue(dialog()!!.isShowing)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AgreementPolicy.isAgreed())
        // The shadow dialog record is reset first so a leftover dialog cannot count; once consent
        // is given, a new launch shows none.
        ShadowDialog.reset()
        start()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun decliningConsentClosesTheApp() {
        val activity = start()
        // Declining finishes the activity and leaves consent unrecorded.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(AgreementPolicy.isAgreed())
    }

    @Test
    fun tabsFollowTheVariant() {
        val home = HomeFragment::class.java
        val my = MyFragment::class.java
        // Per variant, the tab titles in order and the fragment class each tab must show.
        val expected = mapOf(
            "A" to listOf("生活权益" to home, "省钱工具" to MoneySavingToolsFragment::class.java, "娱乐" to AmusementWheelFragment::class.java, "我的" to my),
            "B" to listOf("生活权益" to home, "我的" to my),
            "C" to listOf("生活权益" to home, "娱乐抽卡" to AmusementWheelFragment::class.java, "健康" to TabBmiFragment::class.java, "我的" to my),
            "D" to listOf("省钱宝" to home, "记账本" to BookkeepingFragment::class.java, "我的" to my),
            "other" to listOf("生活权益" to home, "我的" to my)
        )
        for ((variant, tabs) in expected) {
            setting("variant", variant)
            val activity = start()
            assertEquals(variant, tabs.map { it.first }, activity.titles().map { it.text.toString() })
            activity.titles().forEachIndexed { index, title ->
                assertNotNull((title.parent as android.view.View).findViewById<ImageView>(R.id.iv_tab_icon).drawable)
                title.performClickOnTab()
                idle()
                // Each tab's fragment is found by the tag "f" plus its index, the tag ViewPager2's
                // FragmentStateAdapter uses when item ids equal positions.
                assertEquals(variant, tabs[index].second, activity.supportFragmentManager.findFragmentByTag("f$index")!!.javaClass)
            }
        }
    }

    @Test
    fun tapShowsThePageMovesTheSelectionAndShowsOneInsertAd() {
        val controller = launch()
        val activity = controller.get()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val pager = activity.view<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager)
        // Dialogs shown so far are counted, so the insert ad shows up as exactly one more.
        val before = ShadowDialog.getShownDialogs().size
        activity.titles()[1].performClickOnTab()
        idle()
        assertEquals(1, pager.currentItem)
        assertTrue(activity.titles()[1].isSelected)
        assertFalse(activity.titles()[0].isSelected)
        // Selection shows as isSelected and a bold typeface; an unselected title may have no
        // typeface at all, which counts as normal.
        assertEquals(Typeface.BOLD, activity.titles()[1].typeface.style)
        assertEquals(Typeface.NORMAL, activity.titles()[0].typeface?.style ?: Typeface.NORMAL)
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)

        // Switching away and back must not show another dialog.
        activity.titles()[0].performClickOnTab()
        activity.titles()[1].performClickOnTab()
        idle()
        assertEquals("the mark is cleared after one ad", before + 1, ShadowDialog.getShownDialogs().size)

        // A new intent to MainActivity returns the pager to the first page.
        controller.newIntent(Intent(activity, MainActivity::class.java))
        idle()
        assertEquals(0, pager.currentItem)
    }

    private fun TextView.performClickOnTab() = (parent as android.view.View).performClick()
}
