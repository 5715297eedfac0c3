/*
 * Builds UserLoginActivity in a chosen variant and checks its phone and code checks, the send-code
 * countdown, the agreement toggle and link, and a full login against ApiServer. The binding is
 * attached to the content view's first child, the root of the activity's layout. Server answers
 * arrive asynchronously, so the tests poll with waitUntil before asserting. Variants differ in
 * labels, colours and view ids; the clear button, for example, is K1 in variant A and e0 in
 * variant C.
 */
package com.ralterix.android.wmoney

import android.content.DialogInterface
import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.ralterix.android.wmoney.databinding.ActivityUserLoginBinding
import com.ralterix.android.wmoney.event.RefreshBookkeepingEvent
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.ui.activity.UserLoginActivity
import com.ralterix.android.wmoney.utils.MMKVUtil
import com.ralterix.android.wmoney.utils.UrlProvider
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.SessionManager
import java.time.Duration

class UserLoginActivityTest : AppTest() {
    private lateinit var activity: UserLoginActivity
    private lateinit var binding: ActivityUserLoginBinding

    private fun open(variant: String = "A") {
        setting("variant", variant)
        // Clears the toasts Robolectric recorded, so a toast from an earlier open cannot be
        // matched.
        ShadowToast.reset()
        activity = Robolectric.buildActivity(UserLoginActivity::class.java).setup().get()
        binding = ActivityUserLoginBinding.bind(activity.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
    }

    private fun agreeIcon() = shadowOf(binding.ivAgree.drawable).createdFromResId

    @Test
    fun invalidPhoneAndMissingCodeAreRefused() {
        open()
        // Seven digits are refused on the client with 手机号无效！, not the server's 手机号格式错误. This holds
        // both for sending a code and for logging in.
        binding.etPhone.setText("1380000")
        binding.btnSendCode.performClick()
        assertEquals("手机号无效！", toast())
        binding.btnLogin.performClick()
        assertEquals("手机号无效！", toast())
        binding.etPhone.setText("13800000010")
        binding.btnLogin.performClick()
        assertEquals("请输入验证码！", toast())
    }

    @Test
    fun sendCodeCountsDownAndComesBack() {
        for ((variant, label, color) in listOf(
            Triple("A", "获取验证码", null), Triple("B", "发送验证码", Color.RED)
        )) {
            open(variant)
            binding.etPhone.setText("13800000011")
            binding.btnSendCode.performClick()
            waitUntil { toast() == "验证码短信已发送！" }
            idle()
            assertEquals("59秒后获取", binding.btnSendCode.text.toString())
            assertEquals(Color.GRAY, binding.btnSendCode.currentTextColor)
            assertFalse(binding.btnSendCode.isClickable)
            // Advancing the main looper's clock by 60 seconds runs the countdown to its end. After
            // that the button takes its variant's label and colour again and accepts clicks.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            assertEquals(label, binding.btnSendCode.text.toString())
            // Variant A has no colour in the table and expects R.color.f; variant B expects red.
            assertEquals(color ?: ContextCompat.getColor(activity, R.color.f), binding.btnSendCode.currentTextColor)
            assertTrue(binding.btnSendCode.isClickable)
        }
    }

    @Test
    fun agreementRowTogglesAndLinksOpenTheBrowser() {
        open()
        assertEquals(R.mipmap.b, agreeIcon())
        binding.layoutProtocol.performClick()
        assertEquals(R.drawable.c, agreeIcon())
        binding.layoutProtocol.performClick()
        assertEquals(R.drawable.d, agreeIcon())

        val text = binding.tvProtocol.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java)[0].onClick(binding.tvProtocol)
        val intent = nextStarted(activity)!!
        assertEquals(SimpleBrowserActivity::class.java.name, intent.component!!.className)
        assertEquals(UrlProvider.userAgreementUrl(), intent.getStringExtra("url"))
        assertEquals("用户协议", intent.getStringExtra("title"))
    }

    @Test
    fun loginBeforeAgreeingAsksThenLogsInAndKeepsTheUser() {
        // Collects RefreshBookkeepingEvents on the default bus from before the activity opens, to
        // check that one login posts exactly one.
        val events = mutableListOf<RefreshBookkeepingEvent>()
        val subscriber = object {
            @Subscribe
            fun on(event: RefreshBookkeepingEvent) {
                events += event
            }
        }
        EventBus.getDefault().register(subscriber)
        open("C")
        binding.etPhone.setText("13800000012")
        binding.btnSendCode.performClick()
        // The code is read back from the server's record, so the test waits until the send request
        // has stored it there.
        waitUntil { server.lastCode("13800000012") != null }
        binding.etVerifyCode.setText(server.lastCode("13800000012"))
        binding.btnLogin.performClick()
        // Logging in before agreeing shows a dialog. Its positive button agrees, shown by the icon
        // turning to mipmap a, and the login goes on.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.mipmap.a, agreeIcon())
        waitUntil { activity.isFinishing }
        assertEquals("登录成功", toast())
        assertEquals("13800000012", SessionManager.currentUser()!!.mobile)
        // The id is also kept in MMKV under user_id, the key ToolTabsTest changes to switch the
        // bookkeeping user.
        assertEquals(SessionManager.currentUser()!!.id.toString(), MMKVUtil.get("user_id", "0"))
        assertEquals(1, events.size)
        EventBus.getDefault().unregister(subscriber)
    }

    @Test
    fun wrongCodeShowsTheServersMessage() {
        open()
        binding.layoutProtocol.performClick()
        binding.etPhone.setText("13800000013")
        // No code was sent for this number, and server codes are six digits, so the server answers
        // 验证码错误 and the activity stays open.
        binding.etVerifyCode.setText("000000x")
        binding.btnLogin.performClick()
        waitUntil { toast() == "验证码错误" }
        assertFalse(activity.isFinishing)
        assertFalse(SessionManager.isLoggedIn())
        ShadowDialog.reset()
    }

    @Test
    fun clearButtonFollowsThePhoneField() {
        for ((variant, id) in listOf("A" to R.id.K1, "C" to R.id.e0)) {
            open(variant)
            val clear = activity.findViewById<View>(id)
            assertEquals(View.GONE, clear.visibility)
            binding.etPhone.setText("138")
            assertEquals(View.VISIBLE, clear.visibility)
            clear.performClick()
            assertEquals("", binding.etPhone.text.toString())
            assertEquals(View.GONE, clear.visibility)
        }
    }
}
