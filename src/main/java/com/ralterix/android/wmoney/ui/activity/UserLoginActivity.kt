/*
 * Runs a phone-number and SMS-code sign-in screen whose wording, colours, icons and extra controls
 * change with the AgreementPolicy variant. The send-code button checks the number and asks
 * LoginRepository for a code on an IO coroutine. On success it starts a 60-second
 * CodeCountdownTimer that keeps the button disabled until onFinish restores it. The login button
 * checks the number and code, and if isAgreeFlag is still false it first shows the full agreement
 * dialog, whose callback sets the flag and continues the login. A successful login stores the
 * phone number, updates the session and App.isLogin on the main thread, then closes the screen;
 * failures only show a toast.
 */
package com.ralterix.android.wmoney.ui.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.App
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityUserLoginBinding
import com.ralterix.android.wmoney.event.RefreshBookkeepingEvent
import com.ralterix.android.wmoney.extensions.gone
import com.ralterix.android.wmoney.extensions.visible
import com.ralterix.android.wmoney.extensions.showToast
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.AgreementSpan
import com.ralterix.android.wmoney.utils.DialogUtils
import com.ralterix.android.wmoney.utils.MMKVUtil
import com.ralterix.android.wmoney.utils.UrlProvider
import com.ralterix.android.wmoney.utils.spanText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.get
import session.SessionManager

class UserLoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUserLoginBinding
    /**
     * Assigned in onCreate from the Application object; doLogin casts application again instead of
     * reading this field.
     */
    private lateinit var app: App

    // 用户是否同意
    private var isAgreeFlag = false

    // 验证码倒计时，离开页面时取消
    private var countdown: CountDownTimer? = null

    /**
     * Resolved through Koin's get() when the activity object is constructed, so it is available
     * before onCreate runs.
     */
    private val loginRepository: LoginRepository = get()

    /** 隐私政策链接 */
    private val mPrivacyPolicyURL = UrlProvider.privacyPolicyUrl()

    /** 用户协议链接 */
    private val mUserAgreementURL = UrlProvider.userAgreementUrl()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        app = application as App

        StatusBarHelper.translucent(this)
        StatusBarHelper.setLightMode(this)

        binding = ActivityUserLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Apply window insets
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Pushes the agreement row up by the navigation bar height, so a 48 px bar gives a 48
            // px bottom margin; reassigning layoutParams is what makes the new margin take effect.
            val params = binding.layoutProtocol.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = insets.bottom
            binding.layoutProtocol.layoutParams = params
            // Hands the insets on to the decor view's default handling so this listener does not
            // swallow them for the rest of the hierarchy.
            ViewCompat.onApplyWindowInsets(v, windowInsets)
        }

        // 包含布局的标题栏
        binding.titleBar.tvTitle.text = "登录"
        binding.titleBar.ivBack.setOnClickListener { onBackClicked(it) }

        initViews()
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    /**
     * Counts whole seconds itself: the total duration is remaining × 1000 ms with a one-second
     * interval, so 60 gives a 60000 ms timer. It is an inner class so its callbacks can reach
     * binding.
     */
    private inner class CodeCountdownTimer(
        private var remaining: Int,
        private val onTick: (Int) -> Unit
    ) : CountDownTimer(remaining * 1000L, 1000L) {
        /**
         * Makes the send-code button usable again; variant A uses the R.color.f colour and the
         * text 获取验证码, and every other variant uses red text and 发送验证码.
         */
        override fun onFinish() {
            if (AgreementPolicy.isVariantA()){
                binding.btnSendCode.text = "获取验证码"
                binding.btnSendCode.setTextColor(getColor(R.color.f))
                binding.btnSendCode.isClickable = true
            }else {
                // 发送验证码按钮
                binding.btnSendCode.text = "发送验证码"
                binding.btnSendCode.setTextColor(Color.RED)
                binding.btnSendCode.isClickable = true
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Decrements before reporting, so a timer started with 60 reports 59 on its first
            // tick; the caller's callback, not this class, renders the value.
            remaining--
            onTick.invoke(remaining)
        }
    }

    /**
     * 显示倒计时
     */
    private fun startCountdown(seconds: Int, onTick: (Int) -> Unit) {
        // The timer is kept in countdown so onDestroy can cancel it; starting another one replaces
        // the reference.
        val timer = CodeCountdownTimer(seconds, onTick)
        countdown = timer
        timer.start()
    }

    override fun onDestroy() {
        // Cancelling stops further onTick and onFinish callbacks, which would otherwise write to
        // binding after the screen is gone.
        countdown?.cancel()
        super.onDestroy()
    }

    // region Agreement text builders (variant-based)
    private fun buildAgreementText(context: Context): CharSequence {
        // Full text shown in the agreement dialog. Each link is a spanText over an AgreementSpan
        // that carries the URL, the R.color.f colour and a title.
        val text = SpannableStringBuilder()
        when {
            AgreementPolicy.isVariantA() -> {
                text.append("我已阅读并同意")
                text.append(
                    spanText(
                        "《用户协议》",
                        AgreementSpan(mUserAgreementURL, ContextCompat.getColor(context, R.color.f), "用户协议")
                    )
                )
                text.append("和")
                text.append(
                    spanText(
                        "《隐私政策》",
                        AgreementSpan(mPrivacyPolicyURL, ContextCompat.getColor(context, R.color.f), "隐私政策")
                    )
                )
            }
            // Variants B and C label the second link 隐私协议 here, while the short on-screen text for
            // them says 隐私政策.
            AgreementPolicy.isVariantB() || AgreementPolicy.isVariantC() -> {
                text.append("我已阅读并同意")
                text.append(
                    spanText(
                        "《用户协议》",
                        AgreementSpan(mUserAgreementURL, ContextCompat.getColor(context, R.color.f), "用户协议")
                    )
                )
                text.append("和")
                text.append(
                    spanText(
                        "《隐私协议》",
                        AgreementSpan(mPrivacyPolicyURL, ContextCompat.getColor(context, R.color.f), "隐私协议")
                    )
                )
            }
            else -> {
                // The fallback variant breaks the line after the prefix, so both links sit on a
                // second line in the dialog.
                text.append("我已阅读并同意\n")
                text.append(
                    spanText(
                        "《用户协议》",
                        AgreementSpan(mUserAgreementURL, ContextCompat.getColor(context, R.color.f), "用户协议")
                    )
                )
                text.append("和")
                text.append(
                    spanText(
                        "《隐私协议》",
                        AgreementSpan(mPrivacyPolicyURL, ContextCompat.getColor(context, R.color.f), "隐私协议")
                    )
                )
            }
        }
        // Copies the builder into an immutable SpannedString, so the returned text and its spans
        // cannot be edited through the builder.
        return SpannedString(text)
    }


    /**
     * Short text placed under the form. Variants A, B and C all read 我已阅读并同意《用户协议》和《隐私政策》. The
     * fallback uses the prefix 阅读并同意 and puts the two links side by side with no 和.
     */
    private fun buildShortAgreementText(context: Context): CharSequence {
        val text = SpannableStringBuilder()
        when {
            AgreementPolicy.isVariantA() -> {
                text.append("我已阅读并同意")
                text.append(
                    spanText(
                        "《用户协议》",
                        AgreementSpan(mUserAgreementURL, ContextCompat.getColor(context, R.color.f), "用户协议")
                    )
                )
                text.append("和")
                text.append(
                    spanText(
                        "《隐私政策》",
                        AgreementSpan(mPrivacyPolicyURL, ContextCompat.getColor(context, R.color.f), "隐私政策")
                    )
                )
            }
            AgreementPolicy.isVariantB() || AgreementPolicy.isVariantC() -> {
                text.append("我已阅读并同意")
                text.append(
                    spanText(
                        "《用户协议》",
                        AgreementSpan(mUserAgreementURL, ContextCompat.getColor(context, R.color.f), "用户协议")
                    )
                )
                text.append("和")
                text.append(
                    spanText(
                        "《隐私政策》",
                        AgreementSpan(mPrivacyPolicyURL, ContextCompat.getColor(context, R.color.f), "隐私政策")
                    )
                )
            }
            else -> {
                text.append("阅读并同意")
                text.append(
                    spanText(
                        "《用户协议》",
                        AgreementSpan(mUserAgreementURL, ContextCompat.getColor(context, R.color.f), "用户协议")
                    )
                )
                text.append(
                    spanText(
                        "《隐私协议》",
                        AgreementSpan(mPrivacyPolicyURL, ContextCompat.getColor(context, R.color.f), "隐私协议")
                    )
                )
            }
        }
        return SpannedString(text)
    }
    // endregion

    private fun initViews() {
        binding.btnSendCode.setOnClickListener { onSendCodeClicked(it) }

        binding.btnLogin.setOnClickListener { onLoginClicked(it) }

        // Tapping the agreement row flips consent and swaps the checkbox icon through
        // onAgreeToggled.
        binding.layoutProtocol.setOnClickListener { onAgreeToggled(it) }

        // 同意用户协议和隐私协议，使用SpannableString拼接字符串
        binding.tvProtocol.movementMethod = LinkMovementMethod.getInstance()
        // LinkMovementMethod on the line above makes the spans clickable. The transparent
        // highlight keeps a coloured block from appearing behind a link while it is pressed.
        binding.tvProtocol.highlightColor = Color.TRANSPARENT
        binding.tvProtocol.text = buildShortAgreementText(this)

        // 针对变体A控制"清除手机号"按钮可见性
        if (AgreementPolicy.isVariantA()) {
            binding.etPhone.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // no-op
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // no-op
                }

                override fun afterTextChanged(s: Editable?) {
                    // Reads the field directly rather than s. Clearing the text through
                    // onClearPhoneClicked triggers this watcher, which hides the view again.
                    if (binding.etPhone.text.isNotEmpty()){
                        findViewById<View>(R.id.K1).visibility = View.VISIBLE
                    }else{
                        findViewById<View>(R.id.K1).visibility = View.GONE
                    }
                }
            })
            findViewById<View>(R.id.K1).setOnClickListener { onClearPhoneClicked(it) }
        }else if (AgreementPolicy.isVariantC()) {
            // 变体C：控制"清除输入"按钮可见性
            binding.etPhone.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (binding.etPhone.text.isNotEmpty()) {
                        // The safe calls mean nothing happens if the layout has no view with this
                        // id.
                        binding.root.findViewById<View>(R.id.e0)?.visible()
                    } else {
                        binding.root.findViewById<View>(R.id.e0)?.gone()
                    }
                }
            })
            binding.root.findViewById<View>(R.id.e0)?.setOnClickListener { onClearInputClicked(it) }
        }
    }

    private fun onSendCodeClicked(view: View) {
        // The rule is length only: after trimming, exactly 11 characters pass, and 10 or 12 are
        // rejected with a toast before any request is made.
        val phone: String = binding.etPhone.text.toString().trim()

        // 判断手机号是否合法
        if (phone.length != 11) {
            showToast("手机号无效！")
            return
        }

        // 发送验证码
        requestVerifyCode(phone)
    }

    private fun onLoginClicked(view: View) {
        doLoginEvent(view)
    }

    private fun onAgreeToggled(view: View) {
        // Each tap inverts consent, so two taps return it to not agreed.
        isAgreeFlag = !isAgreeFlag
        updateAgreeIcon()
    }

    private fun onClearPhoneClicked(view: View) {
        binding.etPhone.setText("")
    }

    // 清除输入
    private fun onClearInputClicked(view: View) {
        binding.etPhone.setText("")
    }

    private fun doLoginEvent(view: View) {
        val phone: String = binding.etPhone.text.toString().trim()
        // Left untrimmed. The check below trims it only to test for emptiness, and doLogin
        // receives the code as typed.
        val verify: String = binding.etVerifyCode.text.toString()

        // 判断手机号是否合法
        if (phone.length != 11) {
            showToast("手机号无效！")
            return
        }

        // 判断验证码是否合法
        if (verify.trim().length < 1) {
            showToast("请输入验证码！")
            return
        }

        // 是否同意隐私协议和用户协议
        if (!isAgreeFlag) {
            // The dialog uses the full agreement text rather than the short on-screen one.
            val agreementText = buildAgreementText(this@UserLoginActivity)
            DialogUtils.showAgreementDialog(this@UserLoginActivity, agreementText) {
                // Consent was false when the dialog opened, so this toggle sets it to true. The
                // icon is updated before the login request starts.
                isAgreeFlag = !isAgreeFlag
                updateAgreeIcon()
                // 同意后继续
                doLogin(phone, verify)
            }
            // Returning here makes login wait for the dialog callback; without it, the request
            // would also run before consent is given.
            return
        }
        doLogin(phone, verify)
    }

    private fun doLogin(phone: String, verify: String) {
        // The network call runs on IO inside lifecycleScope, so the coroutine is cancelled if the
        // activity is destroyed before the result arrives.
        lifecycleScope.launch(Dispatchers.IO) {
            when (val result = loginRepository.login(phone, verify)) {
                is ApiResult.Success -> {
                    // 手机号同步至 DataStore
                    // Blocks this IO coroutine until the mobile is saved, so it is stored before
                    // the screen finishes. It saves the number that logged in.
                    runBlocking { get<UserDataStore>().saveMobile(phone) }

                    if (AgreementPolicy.isVariantC()) {
                        // Stores the id as a string and falls back to "0" when the response data
                        // or its id is null. The event carries the current time in milliseconds.
                        MMKVUtil.put("user_id", result.data?.id?.toString() ?: "0")
                        EventBus.getDefault().post(RefreshBookkeepingEvent(System.currentTimeMillis()))
                    }

                    // The session update, the App login flag, the toast and finish() switch to the
                    // main thread after the IO work, in that order.
                    withContext(Dispatchers.Main) {
                        SessionManager.login(result.data)
                        (application as App).isLogin = true
                        showToast("登录成功")
                        finish()
                    }
                }
                is ApiResult.Failure -> {
                    // A null error message falls back to a fixed toast text.
                    val msg = result.error.errorMessage
                    withContext(Dispatchers.Main) {
                        showToast(msg ?: "登录失败，稍后重试！")
                    }
                }
            }
        }
    }

    /**
     * 发送验证码
     * @param tel
     */
    private fun requestVerifyCode(tel: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Only a successful result starts the countdown; a failure leaves the button enabled,
            // so the user can ask again at once.
            when (val result = loginRepository.sendVerifyCode(tel)) {
                is ApiResult.Success -> {
                    withContext(Dispatchers.Main) {
                        showToast("验证码短信已发送！")
                        // Each tick shows the remaining count, such as 59秒后获取, greys the text and
                        // keeps the button unclickable until onFinish resets it.
                        startCountdown(60) { remaining ->
                            // 倒计时中
                            binding.btnSendCode.text = "${remaining}秒后获取"
                            binding.btnSendCode.setTextColor(Color.GRAY)
                            binding.btnSendCode.isClickable = false
                        }
                    }
                }
                is ApiResult.Failure -> {
                    val msg = result.error.errorMessage
                    withContext(Dispatchers.Main) {
                        showToast(msg ?: "获取短信失败，稍后重试！")
                    }
                }
            }
        }
    }

    private fun updateAgreeIcon() {
        // Variant A uses R.drawable.c and R.drawable.d, and other variants use R.mipmap.a and
        // R.mipmap.b. The flag alone picks which of the pair is shown, so this must run after
        // every change to isAgreeFlag.
        if (AgreementPolicy.isVariantA()) {
            if (isAgreeFlag) {
                binding.ivAgree.setImageResource(R.drawable.c)
            } else {
                binding.ivAgree.setImageResource(R.drawable.d)
            }
        } else {
            if (isAgreeFlag) {
                binding.ivAgree.setImageResource(R.mipmap.a)
            } else {
                binding.ivAgree.setImageResource(R.mipmap.b)
            }
        }
    }
}
