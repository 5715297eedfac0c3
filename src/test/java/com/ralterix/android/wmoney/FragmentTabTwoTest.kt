/*
 * Tests the second tab fragment hosted in a plain FragmentActivity under Robolectric. It checks
 * how the header and rows depend on the loginMode setting and the session, which screens taps
 * open, and how logout and account cancellation behave against the in-process test server. Each
 * show() sets loginMode, builds a new host and commits a new fragment, so a mode change is seen
 * only after the next show(). Session, toasts and started intents carry over from one step to the
 * next unless a step resets them.
 */
package com.ralterix.android.wmoney

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.phone580.fzsproductsdk.ui.fragment.LoginManager
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.moneysavehelper.ui.screen.FragmentTabTwo
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.ui.activity.AboutUsActivity
import com.ralterix.android.wmoney.ui.activity.ContactServiceActivity
import com.ralterix.android.wmoney.ui.activity.MyOrderActivity
import com.ralterix.android.wmoney.ui.activity.PersonActivity
import com.ralterix.android.wmoney.ui.activity.UserLoginActivity
import com.ralterix.android.wmoney.ui.activity.UserReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.SessionManager

/** FragmentTabTwo shown in a host activity, as the program that hosts it would. */
class FragmentTabTwoTest : AppTest() {
    /**
     * Replaced on every show(). The activity getter always reads the current host, so started()
     * and the dialogs belong to the latest screen.
     */
    private lateinit var host: ActivityController<FragmentActivity>
    private val activity get() = host.get()

    private fun show(loginMode: String): View {
        setting("loginMode", loginMode)
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // commitNow attaches the fragment synchronously, and the idle() after it runs posted work
        // before views are read.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, FragmentTabTwo()).commitNow()
        idle()
        // Lookups through the content container reach the fragment's views.
        return activity.findViewById(android.R.id.content)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility
    private fun View.tapOn(id: Int) = findViewById<View>(id).tap()
    /**
     * Each call takes the next started intent, so it returns null when nothing new was started.
     */
    private fun started() = nextStarted(activity)?.component?.className

    @Test
    fun headerFollowsTheModeAndTheLogin() {
        // The expected (nickname, tip) pair for each mode while logged out.
        val loggedOut = mapOf(
            "none" to ("点击登录" to "登录享更多福利"), "phone" to ("登录/注册" to "点击马上登录"),
            "tourist" to ("登录/注册" to "点击马上登录 >>"), "member" to ("登录/注册" to "点击马上登录")
        )
        loggedOut.forEach { (mode, header) ->
            val view = show(mode)
            assertEquals(mode, header, view.text(R.id.tvNickname) to view.text(R.id.tvLoginTip))
        }
        // In thirdParty mode the logged-out header text differs from the other modes, and the
        // order row is hidden.
        show("thirdParty").let {
            assertEquals("点击登录/注册", it.text(R.id.tvNickname))
            assertEquals(View.GONE, it.shown(R.id.layoutOrder))
        }
        assertEquals(View.GONE, show("phone").shown(R.id.layoutAccountSettings))

        // A tourist login creates a session user, and that user's nickname is the header text
        // expected below.
        runBlocking { repository.touristLogin() }
        val nickname = SessionManager.currentUser()!!.nickname!!
        mapOf("none" to "享受您的省钱之旅", "phone" to "享受您的省钱之旅", "tourist" to "享受您的省钱之旅").forEach { (mode, tip) ->
            val view = show(mode)
            assertEquals(mode, nickname to tip, view.text(R.id.tvNickname) to view.text(R.id.tvLoginTip))
        }
        assertEquals(View.VISIBLE, show("phone").shown(R.id.layoutAccountSettings))
        assertEquals(View.VISIBLE, show("tourist").shown(R.id.ivMore))
        show("member").let {
            // member and thirdParty show the nickname with each "*" replaced by "x", so "ab*c" is
            // shown as "abxc".
            assertEquals(nickname.replace("*", "x") to "开启您的专属省钱宝典", it.text(R.id.tvNickname) to it.text(R.id.tvLoginTip))
            assertEquals(View.VISIBLE, it.shown(R.id.layoutLogout))
        }
        show("thirdParty").let {
            assertEquals(nickname.replace("*", "x"), it.text(R.id.tvNickname))
            assertEquals(View.VISIBLE, it.shown(R.id.layoutCancelAccount))
        }
    }

    @Test
    fun tapsOpenTheirScreens() {
        // While logged out, the user row leads to the login screen. The four rows that follow each
        // open their own activity.
        var view = show("none")
        view.tapOn(R.id.layoutUserInfo)
        assertEquals(UserLoginActivity::class.java.name, started())
        mapOf(
            R.id.layoutOrder to MyOrderActivity::class.java, R.id.layoutUserReport to UserReportActivity::class.java,
            R.id.layoutAboutUs to AboutUsActivity::class.java, R.id.layoutContactService to ContactServiceActivity::class.java
        ).forEach { (row, screen) ->
            view.tapOn(row)
            assertEquals(screen.name, started())
        }
        // The policy rows all open SimpleBrowserActivity, and the mode decides the title extra.
        mapOf(
            R.id.layoutPrivacyPolicy to "隐私协议", R.id.layoutUserAgreement to "用户协议",
            R.id.layoutCollectInfo to "个人信息收集清单", R.id.layoutThirdPartyInfo to "第三方信息共享清单"
        ).forEach { (row, title) ->
            view.tapOn(row)
            val intent = nextStarted(activity)!!
            assertEquals(SimpleBrowserActivity::class.java.name, intent.component!!.className)
            assertEquals(title, intent.getStringExtra("title"))
        }

        // After a phone login, the user row opens PersonActivity in none mode and opens nothing in
        // member mode. Member mode also uses a different privacy title.
        loginPhone()
        show("none").tapOn(R.id.layoutUserInfo)
        assertEquals(PersonActivity::class.java.name, started())
        view = show("member")
        view.tapOn(R.id.layoutUserInfo)
        assertNull(started())
        view.tapOn(R.id.layoutPrivacyPolicy)
        assertEquals("隐私条款", nextStarted(activity)!!.getStringExtra("title"))

        // Gives the shadow package manager a labelled READ_MEDIA_VISUAL permission group before
        // the permission flow runs.
        shadowOf(activity.packageManager).addPermissionGroupInfo(
            android.content.pm.PermissionGroupInfo().apply {
                name = "android.permission-group.READ_MEDIA_VISUAL"
                labelRes = android.R.string.untitled
            }
        )
        view = show("tourist")
        view.tapOn(R.id.layoutContactService)
        // The media permission is not yet granted, so confirming the save shows an explanation
        // dialog. All of that dialog's texts are collected to find the storage explanation.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val explanation = ShadowDialog.getLatestDialog().window!!.decorView.texts()
        assertTrue(explanation.toString(), explanation.any { "存储权限使用说明：" in it && "为您提供保存客服二维码到相册的功能" in it })

        // Once READ_MEDIA_IMAGES is granted, saving goes through: the saved toast appears and the
        // contact dialog is closed.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        show("member").tapOn(R.id.layoutContactService)
        val saveDialog = dialog()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已保存到手机相册", toast())
        assertFalse(saveDialog!!.isShowing)
    }

    /**
     * Flattens the TextView texts depth-first, and views of any other kind contribute nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun logoutAndCancelGoToATourist() {
        // Each mode reaches the logout or cancel dialog its own way, and tourist mode opens its
        // menu through ivMore first.
        for ((mode, steps) in listOf(
            "phone" to listOf(R.id.layoutLogout), "tourist" to listOf(R.id.ivMore, R.id.tvCancelAccount),
            "member" to listOf(R.id.layoutCancelAccount)
        )) {
            loginPhone()
            // An order is created first, so the zero-order check later shows the cancelled account
            // is gone at the server.
            runBlocking { repository.getCreateOrder("101", "13800000001", 2) }
            val before = SessionManager.currentUser()!!.id
            // Toast checks in this round see only this round's toasts.
            ShadowToast.reset()
            val view = show(mode)
            steps.forEach { view.tapOn(it) }
            assertEquals(View.GONE, view.shown(R.id.layoutMenu))
            clickDialog(DialogInterface.BUTTON_POSITIVE)
            // Phone mode logs out, and the other modes cancel the account, each with its own
            // success toast.
            waitUntil { ShadowToast.showedToast(if (mode == "phone") "退出成功！" else "注销成功！") }
            assertFalse((activity.application as App).isLogin)
            assertFalse(LoginManager.getInstance().isLoggedIn)
            // A new user id shows a tourist login followed the logout. waitUntil is needed because
            // that login runs in the background.
            waitUntil { SessionManager.currentUser()?.id.let { it != null && it != before } }
            waitUntil { view.text(R.id.tvNickname) == "登录/注册" }
            if (mode == "phone") {
                // A phone login on the login screen after the logout shows the user again.
                view.tapOn(R.id.layoutUserInfo)
                // Completes a phone login on the screen the tap started, using the code the server
                // sent, and waits until the screen finishes.
                val login = Robolectric.buildActivity(UserLoginActivity::class.java, nextStarted(activity)).setup().get()
                login.view<View>(R.id.layoutProtocol).performClick()
                login.view<TextView>(R.id.etPhone).text = "13800000001"
                runBlocking { repository.sendVerifyCode("13800000001") }
                login.view<TextView>(R.id.etVerifyCode).text = server.lastCode("13800000001")
                login.view<View>(R.id.btnLogin).performClick()
                waitUntil { login.isFinishing }
                assertEquals(SessionManager.currentUser()!!.nickname, show(mode).text(R.id.tvNickname))
            } else {
                // The cancelled account is gone at the server: the phone's next login is a new user with no orders.
                assertNotEquals(before, (loginPhone() as ApiResult.Success).data.id)
                assertEquals(0, (runBlocking { repository.fetchOrders() } as ApiResult.Success).data.list!!.size)
            }
        }
        // In thirdParty mode the cancel row opens PersonActivity instead of a dialog.
        show("thirdParty").tapOn(R.id.layoutCancelAccount)
        assertEquals(PersonActivity::class.java.name, started())
    }

    @Test
    fun cancelThatFailsKeepsTheAccount() {
        // One login serves every mode, because each cancellation here is expected to leave the
        // account in place.
        loginPhone()
        val user = SessionManager.currentUser()!!.id
        for ((mode, steps) in listOf(
            "phone" to listOf(R.id.layoutCancelAccount), "tourist" to listOf(R.id.ivMore, R.id.tvCancelAccount),
            "member" to listOf(R.id.layoutCancelAccount)
        )) {
            val view = show(mode)
            ShadowToast.reset()
            steps.forEach { view.tapOn(it) }
            // The screen stays free while the server has not answered.
            val silent = silentServer()
            clickDialog(DialogInterface.BUTTON_POSITIVE)
            assertFalse(mode, ShadowToast.showedToast("注销成功！"))
            // Closing the socket makes the pending request fail, which brings the failure toast.
            // The session user and the App login flag both stay.
            silent.close()
            waitUntil { ShadowToast.showedToast("注销失败，稍后重试！") }
            assertEquals(mode, user, SessionManager.currentUser()?.id)
            assertTrue((activity.application as App).isLogin)
            // Points the app back at the real test server for the next mode.
            useServer()
        }
    }

    @Test
    fun leavingWhileTheTouristLoginRunsIsSafe() {
        val crash = java.util.concurrent.atomic.AtomicReference<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Catches uncaught exceptions from any thread, and the finally block restores the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash.set(e) }
        try {
            loginPhone()
            show("phone").tapOn(R.id.layoutLogout)
            dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Runs the main thread's tasks one by one, and leaves the screen in the turn that starts the tourist login.
            val looper = shadowOf(android.os.Looper.getMainLooper())
            // Runs main-looper tasks one at a time, sleeping while the looper is idle so
            // background work can progress. It stops once the logout toast has shown, with at most
            // 500 turns.
            repeat(500) { if (!ShadowToast.showedToast("退出成功！")) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask() }
            // Destroys the host right after the logout toast, while the tourist login is still
            // running.
            host.pause().stop().destroy()
            waitUntil { SessionManager.currentUser()?.nickname?.startsWith("游客") == true }
            // A few more looper turns let late callbacks reach the destroyed fragment before the
            // check that nothing crashed.
            repeat(5) { idle(); Thread.sleep(20) }
            assertNull(crash.get())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun feedAdShowsOncePerView() {
        val container = show("phone").findViewById<ViewGroup>(R.id.feedAdContainer)
        assertEquals(View.VISIBLE, container.visibility)
        val ad = container.getChildAt(0)
        host.pause().resume()
        idle()
        // The same child view after pause and resume shows the feed ad was not loaded again.
        assertSame(ad, container.getChildAt(0))
    }
}
