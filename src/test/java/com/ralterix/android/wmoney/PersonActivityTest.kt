/*
 * Tests PersonActivity's profile header, logout and account cancel, each for a logged-in user and
 * for a visitor without login. The test class registers itself on the default EventBus before each
 * test and unregisters after, so onEvent gathers every RefreshBookkeepingEvent posted in between
 * into events. Some tests open silentServer before confirming and close it later, then call
 * useServer, to check the screen before an answer and after a failure.
 */
package com.ralterix.android.wmoney

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.ralterix.android.wmoney.event.RefreshBookkeepingEvent
import com.ralterix.android.wmoney.ui.MainActivity
import com.ralterix.android.wmoney.ui.activity.PersonActivity
import com.ralterix.android.wmoney.utils.MMKVUtil
import com.ralterix.android.wmoney.viewmodel.BookkeepingViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import session.SessionManager

class PersonActivityTest : AppTest() {
    /**
     * Filled by onEvent on the posting thread; each successful logout or cancel must add exactly
     * one event.
     */
    private val events = mutableListOf<RefreshBookkeepingEvent>()

    @Subscribe
    fun onEvent(event: RefreshBookkeepingEvent) {
        events += event
    }

    @Before
    fun listen() = EventBus.getDefault().register(this)

    /**
     * Unregistering keeps this instance from receiving events after its test.
     */
    @After
    fun stopListening() = EventBus.getDefault().unregister(this)

    private fun open() = Robolectric.buildActivity(PersonActivity::class.java).setup().get()

    private fun PersonActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun assertOpenedMain(activity: PersonActivity) =
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)

    @Test
    fun showsTheStoredUserAndTheTitle() {
        var activity = open()
        // Without login the defaults show with the default avatar; after a phone login the header
        // shows the user's nickname, the title 账号设置 and layoutRight.
        assertEquals("用户名", activity.text(R.id.tvNickname))
        assertEquals("个人中心", activity.text(R.id.tvTitle))
        assertEquals(R.mipmap.default_avatar, shadowOf(activity.findViewById<android.widget.ImageView>(R.id.imgUser).drawable).createdFromResId)

        loginPhone("13800000020")
        activity = open()
        assertEquals(SessionManager.currentUser()!!.nickname, activity.text(R.id.tvNickname))
        assertEquals("账号设置", activity.text(R.id.tvTitle))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutRight).visibility)
    }

    @Test
    fun logoutWhenLoggedInGoesToATourist() {
        loginPhone()
        // user_id is set to 42 so that its reset to "0" after logout can be seen.
        MMKVUtil.put("user_id", "42")
        val activity = open()
        activity.findViewById<View>(R.id.btnLogout).performClick()
        // The screen stays free while the server has not answered.
        val silent = silentServer()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // No success toast may appear before the server answers.
        assertFalse(ShadowToast.showedToast("退出成功！"))
        silent.close()
        useServer()
        waitUntil { ShadowToast.showedToast("退出成功！") }
        // A successful logout resets user_id to "0", posts one refresh event, opens MainActivity
        // and ends with a new session whose nickname starts with 游客.
        assertEquals("0", MMKVUtil.get("user_id", ""))
        assertEquals(1, events.size)
        assertOpenedMain(activity)
        waitUntil { SessionManager.currentUser()?.nickname?.startsWith("游客") == true }
    }

    @Test
    fun logoutWhenNotLoggedInAsksInThePopup() {
        val activity = open()
        activity.findViewById<View>(R.id.btnLogout).performClick()
        idle()
        // Without login the logout button shows a popup window, found as the newest view in
        // WindowManagerGlobal; confirming it opens MainActivity.
        val popup = android.view.WindowManagerGlobal.getInstance().windowViews.last()
        assertEquals("温馨提示", popup.findViewById<TextView>(R.id.tvTitle).text.toString())
        popup.findViewById<View>(R.id.tvConfirm).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertOpenedMain(activity)
    }

    @Test
    fun cancelWhenLoggedInClearsThatUsersBookkeeping() {
        loginPhone()
        // Entries for users 42 and 7 show that a cancel removes only the bookkeeping of the stored
        // user_id.
        val bookkeeping = BookkeepingViewModel(GlobalContext.get().get())
        bookkeeping.add("42", "10", "午饭")
        bookkeeping.add("7", "3", "公交")
        MMKVUtil.put("user_id", "42")
        val activity = open()
        // A cancel that fails keeps the account and its data.
        val silent = silentServer()
        activity.findViewById<View>(R.id.btnCancelAccount).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertFalse(ShadowToast.showedToast("注销成功！"))
        silent.close()
        // Closing the silent server makes the request fail with its toast; the session, user 42's
        // entry and the open screen stay as they were.
        waitUntil { ShadowToast.showedToast("注销失败，稍后重试！") }
        assertTrue(SessionManager.isLoggedIn())
        assertEquals(1, bookkeeping.entries("42").size)
        assertNull(nextStarted(activity))

        useServer()
        activity.findViewById<View>(R.id.btnCancelAccount).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.showedToast("注销成功！") }
        // After a successful cancel only user 42's entries are gone, user_id is "0", one event is
        // posted and MainActivity opens.
        assertEquals(0, bookkeeping.entries("42").size)
        assertEquals(1, bookkeeping.entries("7").size)
        assertEquals("0", MMKVUtil.get("user_id", ""))
        assertEquals(1, events.size)
        assertOpenedMain(activity)
    }

    @Test
    fun cancelWhenNotLoggedInAsksFirst() {
        val activity = open()
        activity.findViewById<View>(R.id.btnCancelAccount).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        // Without login the confirmed cancel shows its toast and opens MainActivity.
        waitUntil { toast() == "您的帐户已注销！" }
        assertOpenedMain(activity)
    }
}
