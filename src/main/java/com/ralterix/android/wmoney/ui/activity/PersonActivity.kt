/*
 * Shows the account screen: it fills the nickname and avatar from the stored user profile, titles
 * the page by login state, and wires the back, logout and account-cancellation buttons. When
 * logged in, the logout and cancel handlers each run in lifecycleScope, call LoginRepository,
 * clear SessionManager, start a tourist login, reset the stored "user_id" to "0", post a
 * RefreshBookkeepingEvent and open MainActivity. Cancellation stops early on an ApiResult.Failure,
 * while logout carries on whatever the call returned. onCreate must assign the binding before
 * initViewComponent runs, because every view and handler is reached through it.
 */
package com.ralterix.android.wmoney.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import androidx.lifecycle.lifecycleScope
import coil.load
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.App
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityPersonBinding
import com.ralterix.android.wmoney.dialog.AccountDialogs
import com.ralterix.android.wmoney.event.RefreshBookkeepingEvent
import com.ralterix.android.wmoney.extensions.visible
import com.ralterix.android.wmoney.ui.BaseActivity
import com.ralterix.android.wmoney.ui.MainActivity
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.DialogUtils
import com.ralterix.android.wmoney.utils.MMKVUtil
import com.ralterix.android.wmoney.viewmodel.BookkeepingViewModel
import com.ralterix.android.wmoney.views.ConfirmPopupWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import session.SessionManager

/**
 * 账号管理类
 */
class PersonActivity : BaseActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityPersonBinding

    private lateinit var app: App

    private val bookkeepingViewModel: BookkeepingViewModel by viewModel()
    /**
     * Resolved through Koin when the activity is constructed and shared by both button handlers;
     * touristLogin asks Koin for its own instance instead.
     */
    private val loginRepository: LoginRepository = get()

    fun initViewComponent() {
        //获取用户信息
        val userInfo =  runBlocking {
             get<UserDataStore>().userInfoFlow().first()
        }
        if (userInfo != null) {
            binding.tvNickname.text = userInfo.nickname
            binding.imgUser.load(userInfo.avatar)
        }
        else{
            binding.tvNickname.text = "用户名"
            binding.imgUser.setImageResource(R.mipmap.default_avatar)
        }

        // The right-hand title-bar layout is only made visible here; when logged out it keeps
        // whatever visibility the layout declares.
        if (AgreementPolicy.isLoggedIn()) {
            //已登录
            binding.titleBar.tvTitle.text = "账号设置"
            binding.titleBar.layoutRight.visible()
        } else {
            binding.titleBar.tvTitle.text = "个人中心"
        }

        with(binding) {
            titleBar.ivBack.setOnClickListener {
                finish()
            }
            btnLogout.setOnClickListener {
                if (AgreementPolicy.isLoggedIn()) {
                    //已登录退出账号并登录游客账号
                    DialogUtils.showConfirmDialog(
                        this@PersonActivity,
                        "退出登录后将不再享有该账户的全部权益，是否确定"
                    ) { lifecycleScope.launch {
                        // Waits for logout without holding the main thread. Its result is not
                        // checked, so the session is cleared and the steps below run whatever it
                        // returned.
                        loginRepository.logout()
                        SessionManager.clear()

                        // touristLogin launches its own IO coroutine and returns at once, so the
                        // user_id reset, the event and the navigation below run before the tourist
                        // login finishes.
                        touristLogin()

                        // "0" is also the default the cancel path falls back to when it reads this
                        // key.
                        MMKVUtil.put("user_id", "0")
                        // Each event carries the current time, so two posts made in different
                        // milliseconds hold different values.
                        EventBus.getDefault().post(
                            RefreshBookkeepingEvent(System.currentTimeMillis())
                        )
                        showToast("退出成功！")
                        startActivity(Intent(this@PersonActivity, MainActivity::class.java))
                    } }
                } else {
                    //未登录
                    val windows =
                        ConfirmPopupWindow.ConfirmPopupWindowBuilder.builder(this@PersonActivity)
                            .message("确定要退出登录吗？\n退出登录后将无法使用相关服务")
                            .gravity(Gravity.CENTER)
                            .title("温馨提示")
                            .cancelText("取消")
                            .confirmText("确定")
                            .onConfirm { lifecycleScope.launch {
                                // In this logged-out branch the logout result is ignored and
                                // nothing is cleared; the handler only navigates to MainActivity.
                                loginRepository.logout()
                                startActivity(Intent(this@PersonActivity, MainActivity::class.java))
                            } }
                            .build()
                    windows.show()
                }
            }
            btnCancelAccount.setOnClickListener {
                if (AgreementPolicy.isLoggedIn()) {
                    //已登录
                    DialogUtils.showCancelAccountDialog(
                        this@PersonActivity,
                        "注销账号同时删除所有数据，以及账号下的全部权益，是否确定？"
                    ) { lifecycleScope.launch {
                        // Waits for the remote call without holding the main thread. A failure
                        // keeps the session and the data.
                        val result = loginRepository.cancelAccount()
                        // On failure the server's message is shown, or a fixed fallback when it is
                        // null, and the session, local data and stored user id stay untouched.
                        if (result is ApiResult.Failure) {
                            showToast(result.error.errorMessage ?: "注销失败，稍后重试！")
                            return@launch
                        }
                        SessionManager.clear()

                        touristLogin()

                        // The old id must be read before the reset below, so clearData receives
                        // the outgoing account's id; reversed, it would clear data for "0". If the
                        // key was never set, "0" is used.
                        val userId = MMKVUtil.get("user_id", "0") as String
                        bookkeepingViewModel.clearData(userId)

                        MMKVUtil.put("user_id", "0")
                        EventBus.getDefault().post(
                            RefreshBookkeepingEvent(System.currentTimeMillis())
                        )
                        showToast("注销成功！")
                        startActivity(Intent(this@PersonActivity, MainActivity::class.java))
                    } }
                } else {
                    // Logged-out path: the dialog's callback calls cancelAccount without checking
                    // its result, then navigates and shows the success toast.
                    AccountDialogs.showLoginDialog(this@PersonActivity){ lifecycleScope.launch {
                        loginRepository.cancelAccount()
                        startActivity(
                            Intent(
                                this@PersonActivity,
                                MainActivity::class.java
                            )
                        )
                        showToast("您的帐户已注销！")
                    } }
                }
            }
        }
    }


    private fun touristLogin() {
        // This scope is not tied to the activity's lifecycle, so the request keeps running after
        // the screen finishes; both outcomes switch to Main before showToast touches the UI.
        CoroutineScope(Dispatchers.IO).launch {
            when (get<LoginRepository>().touristLogin()) {
                is ApiResult.Success -> {
                    withContext(Dispatchers.Main) {
                        showToast("游客登录成功")
                    }
                }

                is ApiResult.Failure -> {
                    withContext(Dispatchers.Main) {
                        showToast("游客登录Error")
                    }
                }
            }
        }
    }

    /**
     * The binding is inflated and set as content before initViewComponent, which reads its views
     * and attaches the click listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.apply(this)

        binding = ActivityPersonBinding.inflate(layoutInflater)
        setContentView(binding.root)
        app = application as App
        initViewComponent()
    }


}
