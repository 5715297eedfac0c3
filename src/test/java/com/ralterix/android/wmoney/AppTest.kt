package com.ralterix.android.wmoney

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alipay.sdk.app.PayTask
import com.ralterix.android.repository.repo.login.LoginRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.ApiServer
import java.time.Duration
import session.SessionManager

/** Shared by the tests: the server stand-in in-process, settings, and waiting for the app. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetApp() {
        SessionManager.clear()
        PayTask.answer = null
        useServer()
    }

    fun useServer() = setting("baseUrl", "http://localhost:${server.port()}")

    /** Points the app at a server that takes each request and answers none until it is closed. */
    fun silentServer() = java.net.ServerSocket(0).also { setting("baseUrl", "http://localhost:${it.localPort}") }

    fun setting(key: String, value: String) = GlobalContext.get().setProperty(key, value)

    val repository get() = GlobalContext.get().get<LoginRepository>()

    /** Logs [mobile] in through the server with the code it sent. */
    fun loginPhone(mobile: String = "13800000001") = runBlocking {
        repository.sendVerifyCode(mobile)
        repository.login(mobile, server.lastCode(mobile)!!)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while the app's background calls finish. */
    fun waitUntil(done: () -> Boolean) {
        repeat(200) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("condition not met")
    }

    /** A tap after the debounce interval has passed. */
    fun View.tap() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    fun dialogTitle() = dialog()?.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun clickDialog(which: Int) {
        dialog()!!.getButton(which).performClick()
        idle()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    companion object {
        val server: ApiServer by lazy { ApiServer(0).apply { start() } }
    }
}
