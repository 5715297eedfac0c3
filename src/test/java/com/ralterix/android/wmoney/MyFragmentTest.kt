/*
 * Tests MyFragment, the second tab of MainActivity in variant B, across user modes and login
 * states. openMine sets the variant and userMode, launches MainActivity, accepts consent if it is
 * still pending, clicks the second tab and keeps the single MyFragment. It then drops the next
 * started intent, so later started() calls see only what a test's own taps open. text, shown and
 * click all work on the fragment's view, and click idles afterwards. Login state comes from
 * loginPhone or touristLogin on the shared repository and SessionManager.
 */
package com.ralterix.android.wmoney

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.ralterix.android.wmoney.ui.MainActivity
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.ui.activity.AboutUsActivity
import com.ralterix.android.wmoney.ui.activity.ContactServiceActivity
import com.ralterix.android.wmoney.ui.activity.MyOrderActivity
import com.ralterix.android.wmoney.ui.activity.PersonActivity
import com.ralterix.android.wmoney.ui.activity.UserLoginActivity
import com.ralterix.android.wmoney.ui.activity.UserReportActivity
import com.ralterix.android.wmoney.ui.fragment.MyFragment
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.UrlProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import session.SessionManager

class MyFragmentTest : AppTest() {
    /**
     * Reassigned by each openMine, so activity and fragment refer to the latest launch.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private lateinit var fragment: MyFragment

    /** The 我的 tab of MainActivity (variant B: 生活权益 / 我的) for [userMode]. */
    private fun openMine(userMode: String) {
        setting("variant", "B")
        setting("userMode", userMode)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Consent is asked only until agreed, so the dialog is clicked only while it is still
        // pending.
        if (!AgreementPolicy.isAgreed()) clickDialog(DialogInterface.BUTTON_POSITIVE)
        activity.findViewById<android.view.ViewGroup>(R.id.llTab).getChildAt(1).performClick()
        idle()
        // single throws unless exactly one MyFragment is attached.
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<MyFragment>().single()
        nextStarted(activity)
    }

    private fun text(id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = fragment.requireView().findViewById<View>(id).visibility
    private fun click(id: Int) = fragment.requireView().findViewById<View>(id).performClick().also { idle() }
    private fun started() = nextStarted(activity)?.component?.className

    @Test
    fun headerFollowsTheModeAndTheLogin() {
        // Without login, registered mode shows the login prompt and hides tvContact, tourist mode
        // hides the logout row, and special mode hides tvAboutUs while keeping its space.
        openMine("registered")
        assertEquals("登录/注册", text(R.id.tvNickname))
        assertEquals("点击马上登录 >>", text(R.id.tvSpecialTitle))
        assertEquals(View.GONE, shown(R.id.tvContact))

        openMine("tourist")
        assertEquals("点击马上登录", text(R.id.tvSpecialTitle))
        assertEquals(View.GONE, shown(R.id.llExitLogin))

        openMine("special")
        assertEquals(View.INVISIBLE, shown(R.id.tvAboutUs))

        // loginPhone's result must be a Success; the nickname of its user is what the header shows
        // afterwards.
        val user = loginPhone().let { (it as com.ralterix.android.repository.network.ApiResult.Success).data }
        openMine("registered")
        assertEquals(user.nickname, text(R.id.tvNickname))
        assertEquals("享受您的省钱之旅", text(R.id.tvSpecialTitle))
        assertEquals(View.VISIBLE, shown(R.id.tvContact))

        openMine("special")
        assertEquals("全网省钱宝，越用越省", text(R.id.tvSpecialTitle))
        assertEquals(View.VISIBLE, shown(R.id.tvAboutUs))

        // In mode other the nickname fills in asynchronously, hence the wait.
        openMine("other")
        waitUntil { text(R.id.tvNickname) == user.nickname }

        kotlinx.coroutines.runBlocking { repository.touristLogin() }
        openMine("tourist")
        // For a tourist the header shows the nickname with each * replaced by x.
        assertEquals(SessionManager.currentUser()!!.nickname!!.replace("*", "x"), text(R.id.tvNickname))
        assertEquals(View.VISIBLE, shown(R.id.llExitLogin))
        assertEquals(View.VISIBLE, shown(R.id.llCancelAccount))
    }

    @Test
    fun avatarOpensLoginOnceOrTheProfile() {
        openMine("registered")
        // The first avatar tap opens login, and a null from the next started() shows nothing else
        // was started.
        click(R.id.ivAvatar)
        assertEquals(UserLoginActivity::class.java.name, started())
        assertNull(started())

        loginPhone()
        click(R.id.ivAvatar)
        assertEquals(PersonActivity::class.java.name, started())
    }

    @Test
    fun rowsOpenTheirScreens() {
        openMine("registered")
        mapOf(
            R.id.tvMyOrder to MyOrderActivity::class.java, R.id.tvUserReport to UserReportActivity::class.java,
            R.id.tvAboutUs to AboutUsActivity::class.java
        ).forEach { (row, screen) ->
            click(row)
            assertEquals(screen.name, started())
        }
        // The privacy and agreement rows open SimpleBrowserActivity with their url and title
        // extras.
        click(R.id.tvPrivacyPolicy)
        val privacy = nextStarted(activity)!!
        assertEquals(SimpleBrowserActivity::class.java.name, privacy.component!!.className)
        assertEquals(UrlProvider.privacyPolicyUrl(), privacy.getStringExtra("url"))
        assertEquals("隐私协议", privacy.getStringExtra("title"))
        click(R.id.tvUserAgreement)
        assertEquals("用户协议", nextStarted(activity)!!.getStringExtra("title"))

        // With the image permission granted, tvMyService in registered mode saves through a
        // dialog, while in special mode it opens ContactServiceActivity.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        click(R.id.tvMyService)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已保存到手机相册", toast())

        openMine("special")
        click(R.id.tvMyService)
        assertEquals(ContactServiceActivity::class.java.name, started())
    }

    @Test
    fun registeredUserLogsOutToATourist() {
        loginPhone()
        openMine("registered")
        // tvContact reveals contactDialog; a confirmed logout shows its toast and leaves a new
        // session whose nickname starts with 游客, which the header then shows.
        click(R.id.tvContact)
        assertEquals(View.VISIBLE, shown(R.id.contactDialog))
        click(R.id.tvExitLogin)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.showedToast("退出成功！") }
        waitUntil { SessionManager.currentUser()?.nickname?.startsWith("游客") == true }
        waitUntil { text(R.id.tvNickname) == SessionManager.currentUser()!!.nickname }
    }

    @Test
    fun touristCancelsTheAccount() {
        kotlinx.coroutines.runBlocking { repository.touristLogin() }
        // The id is kept to prove that cancelling replaces the tourist with a new one instead of
        // leaving none.
        val before = SessionManager.currentUser()!!.id
        openMine("tourist")
        click(R.id.llCancelAccount)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.showedToast("注销成功！") }
        waitUntil { SessionManager.currentUser()?.id.let { it != null && it != before } }
        waitUntil { text(R.id.tvNickname) == SessionManager.currentUser()!!.nickname!!.replace("*", "x") }
    }

    @Test
    fun feedAdShowsOncePerView() {
        openMine("registered")
        val container = fragment.requireView().findViewById<android.view.ViewGroup>(R.id.feedAdContainer)
        assertEquals(View.VISIBLE, container.visibility)
        val ad = container.getChildAt(0)
        // Pausing and resuming must keep the same ad view instead of adding another.
        controller.pause().resume()
        idle()
        assertSame(ad, container.getChildAt(0))
    }
}
