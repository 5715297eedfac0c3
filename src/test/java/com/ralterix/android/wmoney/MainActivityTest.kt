package com.ralterix.android.wmoney

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView
import com.ralterix.android.wmoney.ui.MainActivity
import com.ralterix.android.wmoney.utils.AgreementPolicy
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
        start()
        assertFalse(AgreementPolicy.isAgreed())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AgreementPolicy.isAgreed())
        ShadowDialog.reset()
        start()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun decliningConsentClosesTheApp() {
        val activity = start()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertFalse(AgreementPolicy.isAgreed())
    }

    @Test
    fun tabsFollowTheVariant() {
        val expected = mapOf(
            "A" to listOf("生活权益", "省钱工具", "娱乐", "我的"),
            "B" to listOf("生活权益", "我的"),
            "C" to listOf("生活权益", "娱乐抽卡", "健康", "我的"),
            "D" to listOf("省钱宝", "记账本", "我的"),
            "other" to listOf("生活权益", "我的")
        )
        for ((variant, titles) in expected) {
            setting("variant", variant)
            val activity = start()
            assertEquals(variant, titles, activity.titles().map { it.text.toString() })
            activity.titles().forEach {
                assertNotNull((it.parent as android.view.View).findViewById<ImageView>(R.id.iv_tab_icon).drawable)
            }
        }
    }

    @Test
    fun tapShowsThePageMovesTheSelectionAndShowsOneInsertAd() {
        val controller = launch()
        val activity = controller.get()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val pager = activity.view<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager)
        val before = ShadowDialog.getShownDialogs().size
        activity.titles()[1].performClickOnTab()
        idle()
        assertEquals(1, pager.currentItem)
        assertTrue(activity.titles()[1].isSelected)
        assertFalse(activity.titles()[0].isSelected)
        assertEquals(Typeface.BOLD, activity.titles()[1].typeface.style)
        assertEquals(Typeface.NORMAL, activity.titles()[0].typeface?.style ?: Typeface.NORMAL)
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)

        activity.titles()[0].performClickOnTab()
        activity.titles()[1].performClickOnTab()
        idle()
        assertEquals("the mark is cleared after one ad", before + 1, ShadowDialog.getShownDialogs().size)

        controller.newIntent(Intent(activity, MainActivity::class.java))
        idle()
        assertEquals(0, pager.currentItem)
    }

    private fun TextView.performClickOnTab() = (parent as android.view.View).performClick()
}
