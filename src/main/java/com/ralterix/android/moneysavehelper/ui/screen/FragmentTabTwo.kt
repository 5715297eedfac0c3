/*
 * Drives the account tab screen: a header with the user's nickname, avatar and tip text, rows that
 * open order, service, report, policy and about pages, logout and account-cancel actions, and a
 * feed ad slot. onCreateView inflates the binding, and onActivityCreated caches the App instance
 * and wires click listeners once, chosen by the UserState login type at that moment. onResume
 * redraws the header and menus from the stored user info on every resume. Logout and cancellation
 * share one sequence: a suspending repository call, clearing App.isLogin, signing out of
 * LoginManager, then touristLogin(), whose success calls onResume again so the header shows the
 * new session. feedAdLoaded limits the feed ad to one load per view.
 */
package com.ralterix.android.moneysavehelper.ui.screen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import coil.load
import com.gyf.immersionbar.ImmersionBar
import com.ralterix.android.ad.core.AdLoaders
import com.ralterix.android.wmoney.App
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentTabTwoBinding
import com.ralterix.android.moneysavehelper.extensions.StorageUtils
import com.ralterix.android.wmoney.extensions.gone
import com.ralterix.android.wmoney.extensions.setOnDebounceClickListener
import com.ralterix.android.wmoney.extensions.showToast
import com.ralterix.android.wmoney.extensions.visible
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.ui.activity.AboutUsActivity
import com.ralterix.android.wmoney.ui.activity.ContactServiceActivity
import com.ralterix.android.wmoney.ui.activity.MyOrderActivity
import com.ralterix.android.wmoney.ui.activity.PersonActivity
import com.ralterix.android.wmoney.ui.activity.UserLoginActivity
import com.ralterix.android.wmoney.ui.activity.UserReportActivity
import com.ralterix.android.wmoney.utils.DialogUtils
import com.ralterix.android.wmoney.utils.UrlProvider
import com.ralterix.android.moneysavehelper.utils.UserState
import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.repo.login.LoginRepository
import com.phone580.fzsproductsdk.ui.fragment.LoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.get

/**
 * Relies on the Fragment call order onCreateView, onActivityCreated, onResume: binding must exist
 * before listeners are wired, and mApp must be set before any click or resume reads it.
 */
class FragmentTabTwo : Fragment() {
    /**
     * Assigned in onActivityCreated from the host activity's application; click handlers and
     * onResume read it for checkLogin() and the isLogin flag.
     */
    private lateinit var mApp: App
    private lateinit var binding: FragmentTabTwoBinding
    /**
     * Resolved from Koin when the fragment is constructed, so the definition must be registered
     * before the fragment is created.
     */
    private val loginRepository: LoginRepository = get()
    /**
     * True once loadFeedAd() has been asked for the current view; cleared in onDestroyView so a
     * recreated view loads its own ad.
     */
    private var feedAdLoaded = false

    /**
     * 初始化视图组件
     */
    private fun initViewComponent() {
        // 用户信息区域点击事件
        binding.layoutUserInfo.setOnClickListener(this::onUserProfileClick)

        // 全部订单点击事件
        binding.layoutOrder.setOnClickListener(this::openOrderList)

        // 在线客服点击事件
        binding.layoutContactService.setOnClickListener(this::openContactService)

        // Opens the report screen with no login check.
        binding.layoutUserReport.setOnClickListener(this::openUserReport)
        
        // 隐私政策点击事件
        binding.layoutPrivacyPolicy.setOnClickListener(this::openPrivacyPolicy)
        
        // 用户协议点击事件
        binding.layoutUserAgreement.setOnClickListener(this::openUserAgreement)
        
        // 关于我们点击事件
        binding.layoutAboutUs.setOnClickListener(this::openAboutUs)
        
        // 个人信息收集清单点击事件
        binding.root.findViewById<View>(R.id.layoutCollectInfo)?.setOnClickListener(::openPersonalInfoList)
        
        // 第三方信息共享清单点击事件
        binding.root.findViewById<View>(R.id.layoutThirdPartyInfo)?.setOnClickListener(::openThirdPartyList)

        // Listeners are attached once per view from the login type at this moment; a later change
        // of type is not rewired here, though onResume changes what is visible. This phone block
        // is separate from the if/else-if chain below, which wires at most one of tourist,
        // third-party or member.
        if (UserState.isPhoneLogin()) {
            binding.root.findViewById<View>(R.id.layoutLogout)
                ?.setOnDebounceClickListener {
                    DialogUtils.showConfirmDialog(requireContext(), "确定退出当前账号吗？") { lifecycleScope.launch {
                        // Waits for logout without holding the main thread, so the local account is
                        // cleared before touristLogin() starts a new session.
                        loginRepository.logout()
                        mApp.isLogin = false
                        LoginManager.getInstance().userLogout()
                        // touristLogin() only launches its own coroutine and returns, so the
                        // success toast appears before the tourist session exists.
                        touristLogin()
                        showToast("退出成功！")
                    } }
                }
            binding.root.findViewById<View>(R.id.layoutCancelAccount)
                ?.setOnDebounceClickListener {
                    DialogUtils.showCancelAccountDialog(
                        requireContext(),
                        "账号注销后，您的账户信息将被删除，请谨慎操作"
                    ) { lifecycleScope.launch {
                        // Waits for the remote call without holding the main thread. A failure
                        // keeps the login flag and session.
                        val result = loginRepository.cancelAccount()
                        // Any non-Failure result counts as success; on Failure the server's
                        // errorMessage is shown, or the fixed fallback when it is null, and the
                        // return leaves isLogin and the LoginManager session untouched.
                        if (result is ApiResult.Failure) {
                            showToast(result.error.errorMessage ?: "注销失败，稍后重试！")
                            return@launch
                        }
                        mApp.isLogin = false
                        LoginManager.getInstance().userLogout()
                        touristLogin()
                        showToast("注销成功！")
                    } }
                }
        }

        if (UserState.isTouristLogin()) {
            binding.root.findViewById<View>(R.id.tvLogout)
                ?.setOnDebounceClickListener {
                    // Hides the drop-down menu before the dialog opens, so it is already closed
                    // whether the user confirms or cancels.
                    binding.root.findViewById<View>(R.id.layoutMenu).gone()
                    DialogUtils.showConfirmDialog(requireContext(), "确定退出当前账号吗？") { lifecycleScope.launch {
                        loginRepository.logout()
                        mApp.isLogin = false
                        LoginManager.getInstance().userLogout()
                        touristLogin()
                        showToast("退出成功！")
                    } }
                }
            // Same cancel flow as the phone branch, but it is reached from the tourist drop-down
            // menu, which is closed first.
            binding.root.findViewById<View>(R.id.tvCancelAccount)
                ?.setOnDebounceClickListener {
                    binding.root.findViewById<View>(R.id.layoutMenu).gone()
                    DialogUtils.showCancelAccountDialog(
                        requireContext(),
                        "账号注销后，您的账户信息将被删除，请谨慎操作"
                    ) { lifecycleScope.launch {
                        val result = loginRepository.cancelAccount()
                        if (result is ApiResult.Failure) {
                            showToast(result.error.errorMessage ?: "注销失败，稍后重试！")
                            return@launch
                        }
                        mApp.isLogin = false
                        LoginManager.getInstance().userLogout()
                        touristLogin()
                        showToast("注销成功！")
                    } }
                }
        } else if (UserState.isThirdPartyLogin()) {
            // For third-party accounts the cancel row opens PersonActivity instead of a dialog,
            // and no logout row is wired in this branch.
            binding.root.findViewById<View>(R.id.layoutCancelAccount)?.setOnDebounceClickListener {
                startActivity(Intent(requireActivity(), PersonActivity::class.java))
            }
        } else if (UserState.isMemberLogin()) {
            binding.root.findViewById<View>(R.id.layoutLogout)
                ?.setOnDebounceClickListener {
                    DialogUtils.showConfirmDialog(
                        requireContext(),
                        "退出登录后将不再享有该账户的全部权益，是否确定？"
                    ) { lifecycleScope.launch {
                        loginRepository.logout()
                        mApp.isLogin = false
                        LoginManager.getInstance().userLogout()
                        touristLogin()
                        showToast("退出成功！")
                    } }
                }
            binding.root.findViewById<View>(R.id.layoutCancelAccount)
                ?.setOnDebounceClickListener { DialogUtils.showCancelAccountDialog(requireContext()) { lifecycleScope.launch {
                    val result = loginRepository.cancelAccount()
                    if (result is ApiResult.Failure) {
                        showToast(result.error.errorMessage ?: "注销失败，稍后重试！")
                        return@launch
                    }
                    mApp.isLogin = false
                    LoginManager.getInstance().userLogout()
                    touristLogin()
                    showToast("注销成功！")
                } } }
        }
    }

    /**
     * 用户资料区域点击，如果未登录则会启动用户登录流程
     */
    private fun onUserProfileClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // There are two checks: if mApp.checkLogin() is false, the user goes to login. If it
        // passes, PersonActivity opens only when UserState.isNotLoggedIn() is also true; otherwise
        // the tap does nothing.
        if (!mApp.checkLogin()) {
            val intent = Intent(activity, UserLoginActivity::class.java)
            startActivity(intent)
        } else {
            if (UserState.isNotLoggedIn()) {
                val intent = Intent(activity, PersonActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * 打开订单列表
     */
    private fun openOrderList(@Suppress("UNUSED_PARAMETER") view: View) {
        // No login check; MyOrderActivity opens for any state.
        startActivity(Intent(activity, MyOrderActivity::class.java))
    }

    /**
     * 打开联系客服界面
     */
    private fun openContactService(@Suppress("UNUSED_PARAMETER") view: View) {
        // With none of tourist, member or third-party set, the full contact screen opens. Any of
        // those three instead shows a dialog whose action asks for storage permission before
        // saving a QR code.
        if (!UserState.isTouristLogin() && !UserState.isMemberLogin() && !UserState.isThirdPartyLogin()) {
            startActivity(Intent(activity, ContactServiceActivity::class.java))
        } else {
            // The permission title and rationale are picked in the same state order: tourist or
            // third-party first, then member, else a generic text. The fifth argument is the
            // message for a refused permission.
            DialogUtils.showContactServiceDialog(requireContext()) { dialog ->
                StorageUtils.requestStoragePermission(
                    requireActivity(),
                    StorageUtils.storagePermissions,
                    if (UserState.isTouristLogin() || UserState.isThirdPartyLogin()) {
                        "存储权限使用说明："
                    } else if (UserState.isMemberLogin()) {
                        "存储权限说明"
                    } else {
                        "文件读写权限说明"
                    },
                    if (UserState.isTouristLogin() || UserState.isThirdPartyLogin()) {
                        "为您提供保存客服二维码到相册的功能"
                    } else if (UserState.isMemberLogin()) {
                        "为您提供客服服务"
                    } else {
                        "获取读写权限是为了保存图片到手机"
                    },
                    "文件读写权限已被拒绝，如需使用保存图片功能请去开启该权限"
                ) {
                    // 保存二维码到相册
                    StorageUtils.saveQrCodeToAlbum(requireContext())
                    // The toast and dismiss follow saveQrCodeToAlbum() directly, with no check of
                    // its outcome.
                    showToast("已保存到手机相册")
                    dialog.dismiss()
                }
            }
        }
    }
    
    private fun openUserReport(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(activity, UserReportActivity::class.java))
    }
    
    /**
     * 打开隐私政策界面
     */
    private fun openPrivacyPolicy(@Suppress("UNUSED_PARAMETER") view: View) {
        // Only the member type gets the other title; the URL is the same for all.
        val title = if (UserState.isMemberLogin()) "隐私条款" else "隐私协议"
        SimpleBrowserActivity.start(requireContext(), UrlProvider.privacyPolicyUrl(), title)
    }
    
    /**
     * 打开用户协议界面
     */
    private fun openUserAgreement(@Suppress("UNUSED_PARAMETER") view: View) {
        SimpleBrowserActivity.start(requireContext(), UrlProvider.userAgreementUrl(), "用户协议")
    }
    
    /**
     * 打开关于我们界面
     */
    private fun openAboutUs(@Suppress("UNUSED_PARAMETER") view: View) {
        startActivity(Intent(activity, AboutUsActivity::class.java))
    }
    
    /**
     * 打开个人信息收集清单
     */
    private fun openPersonalInfoList(@Suppress("UNUSED_PARAMETER") view: View) {
        // Uses a fixed address, unlike the policy and agreement pages, which take theirs from
        // UrlProvider.
        SimpleBrowserActivity.start(requireContext(), "https://app.example/collect_user_info?appId=APP_ID", "个人信息收集清单")
    }
    
    /**
     * 打开第三方信息共享清单
     */
    private fun openThirdPartyList(@Suppress("UNUSED_PARAMETER") view: View) {
        SimpleBrowserActivity.start(requireContext(), "https://app.example/third_party_info?appId=APP_ID", "第三方信息共享清单")
    }
    /**
     * Starts a tourist session on an IO-dispatched scope that is not tied to this fragment's
     * lifecycle, so the request runs to its end even after the view is gone; each UI step switches
     * back to Main. LoginRepository is looked up from Koin at call time rather than read from the
     * field.
     */
    private fun touristLogin() {
        CoroutineScope(Dispatchers.IO).launch {
            when (get<LoginRepository>().touristLogin()) {
                is ApiResult.Success -> {
                    withContext(Dispatchers.Main) {
                        // Re-runs the resume logic so the header, avatar and menus are redrawn for
                        // the new tourist session once it succeeds; a screen left meanwhile is
                        // redrawn on its next resume.
                        if (isResumed) onResume()
                    }
                }

                is ApiResult.Failure -> {
                    withContext(Dispatchers.Main) {
                        // context?. skips the toast when the fragment is no longer attached.
                        context?.showToast("游客登录Error")
                    }
                }
            }
        }
    }

    /**
     * The container is made visible only from the callback passed to AdLoaders.loadFeed; until
     * that runs, it keeps the visibility the layout gives it. requireActivity() throws if the
     * fragment is detached.
     */
    fun loadFeedAd() {
        AdLoaders.loadFeed(requireActivity(), binding.feedAdContainer, {
            binding.feedAdContainer.visibility = View.VISIBLE
        })
    }

    /**
     * Runs after onCreateView, so binding is ready for initViewComponent(); the cast requires the
     * application class to be App.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mApp = activity?.application as App
        initViewComponent()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflates with the fragment's own layoutInflater and no parent, so the container argument
        // is not used.
        binding = FragmentTabTwoBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resetting the flag lets the next onCreateView/onResume pair load a fresh ad into the new
        // binding.
        feedAdLoaded = false
    }

    override fun onResume() {
        super.onResume()
        //状态栏设置
        if (UserState.isPhoneLogin()) {
            ImmersionBar.with(this)
                .statusBarView(R.id.statusBarView)
                .statusBarDarkFont(true)
                .init()
        } else if (UserState.isTouristLogin()) {
            ImmersionBar.with(this)
                .statusBarView(R.id.statusBarView)
                .statusBarDarkFont(false)
                .init()
            // The tourist menu is closed on every resume, and its open and mask-close listeners
            // are set again each time.
            binding.root.findViewById<View>(R.id.layoutMenu).gone()
            binding.root.findViewById<View>(R.id.ivMore)
                .setOnDebounceClickListener {
                    binding.root.findViewById<View>(R.id.layoutMenu).visible()
                }
            binding.root.findViewById<View>(R.id.viewMenuMask)
                .setOnDebounceClickListener {
                    binding.root.findViewById<View>(R.id.layoutMenu).gone()
                }
        }

        // Init feed ad
        if (!feedAdLoaded && !isHidden) {
            // Runs only when the fragment is not hidden and no ad was requested for this view. The
            // flag is set right after the call, whatever the load outcome, so another load waits
            // until the view is recreated.
            loadFeedAd()
            feedAdLoaded = true
        }
        // runBlocking waits on the calling main thread until the user-info flow emits its first
        // value; a null value, like a false checkLogin(), selects the logged-out branch below.
        val dataStoreInfo = runBlocking { get<UserDataStore>().userInfoFlow().first() }
        // Both checks must pass for the logged-in branch. Inside each branch the first matching
        // UserState check wins, and the order differs: the logged-in branch tests third-party
        // before member, the logged-out branch member before third-party.
        if (dataStoreInfo != null && mApp.checkLogin()) {
            // 已登录账户显示
            if (UserState.isNotLoggedIn()) {
                binding.tvNickname.text = dataStoreInfo.nickname
                binding.imgUser.setImageResource(R.mipmap.ic_avatar_login)
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("享受您的省钱之旅")
            } else if (UserState.isPhoneLogin()) {
                // 手机登录显示
                binding.tvNickname.text = dataStoreInfo.nickname
                binding.imgUser.setImageResource(R.mipmap.ic_avatar_login)
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("享受您的省钱之旅")
                binding.root.findViewById<View>(R.id.layoutAccountSettings).visibility = View.VISIBLE
            } else if (UserState.isTouristLogin()) {
                // 游客登录显示
                binding.tvNickname.text = dataStoreInfo.nickname
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("享受您的省钱之旅")
                binding.root.findViewById<View>(R.id.ivMore).visible()
            } else if (UserState.isThirdPartyLogin()) {
                // 第三方登录显示
                binding.tvNickname.text = dataStoreInfo.nickname?.replace("*","x")
                binding.root.findViewById<View>(R.id.layoutCancelAccount).visible()
                binding.layoutOrder.visible()
            } else if (UserState.isMemberLogin()) {
                // 会员登录显示
                binding.tvNickname.text = dataStoreInfo.nickname?.replace("*","x")
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("开启您的专属省钱宝典")
                binding.root.findViewById<View>(R.id.layoutCancelAccount).visible()
                binding.root.findViewById<View>(R.id.layoutLogout).visible()
            } else {
                // 默认登录样式
                binding.tvNickname.text = dataStoreInfo.nickname
                // Only this fallback loads the stored avatar through Coil; the named types use
                // fixed images or keep the current one.
                binding.imgUser.load(dataStoreInfo.avatar)
            }
        } else {
            // 未登录账户显示
            if (UserState.isNotLoggedIn()) {
                // Each logged-out type hides the controls its logged-in counterpart showed:
                // account settings for phone, ivMore for tourist, cancel and logout for member,
                // and cancel and orders for third-party.
                binding.tvNickname.text = "点击登录"
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("登录享更多福利")
                binding.imgUser.setImageResource(R.drawable.ic_avatar_placeholder)
            } else if (UserState.isPhoneLogin()) {
                binding.tvNickname.text = "登录/注册"
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("点击马上登录")
                binding.imgUser.setImageResource(R.mipmap.ic_avatar_default)
                binding.root.findViewById<View>(R.id.layoutAccountSettings).visibility = View.GONE
            } else if (UserState.isTouristLogin()) {
                binding.tvNickname.text = "登录/注册"
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("点击马上登录 >>")
                binding.root.findViewById<View>(R.id.ivMore).gone()
            } else if (UserState.isMemberLogin()) {
                binding.tvNickname.text = "登录/注册"
                binding.root.findViewById<TextView>(R.id.tvLoginTip).setText("点击马上登录")
                binding.root.findViewById<View>(R.id.layoutCancelAccount).gone()
                binding.root.findViewById<View>(R.id.layoutLogout).gone()
            } else if (UserState.isThirdPartyLogin()) {
                binding.tvNickname.text = "点击登录/注册"
                binding.root.findViewById<View>(R.id.layoutCancelAccount).gone()
                binding.layoutOrder.gone()
            } else {
                binding.tvNickname.text = "登录/注册"
                binding.imgUser.setImageResource(R.mipmap.ic_avatar_default)
            }
        }
    }

}
