/*
 * Runs the "my" tab: a user header, account actions, a contact entry and a feed ad, each shaped by
 * whichever AgreementPolicy mode is active (registered, tourist or special). onCreateView inflates
 * the binding, then onActivityCreated wires the click handlers through initViewComponent and
 * starts observeData. onResume loads the ad once per view and redraws the header from a
 * SessionManager snapshot. Logout and account cancellation clear SessionManager and start a
 * tourist login on an IO scope; when that login succeeds it calls onResume again to redraw the
 * header. Every step after inflation needs binding to be set first.
 */
package com.ralterix.android.wmoney.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import com.gyf.immersionbar.ImmersionBar
import com.ralterix.android.ad.core.AdLoaders
import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.App
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentMyBinding
import com.ralterix.android.wmoney.extensions.*
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.ui.activity.AboutUsActivity
import com.ralterix.android.wmoney.ui.activity.ContactServiceActivity
import com.ralterix.android.wmoney.ui.activity.MyOrderActivity
import com.ralterix.android.wmoney.ui.activity.PersonActivity
import com.ralterix.android.wmoney.ui.activity.UserLoginActivity
import com.ralterix.android.wmoney.ui.activity.UserReportActivity
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.DialogUtils
import com.ralterix.android.wmoney.utils.ImageSaveDialog
import com.ralterix.android.wmoney.utils.UrlProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import session.SessionManager

class MyFragment : Fragment() {
    /**
     * Set after the first feed ad request in onResume, whether or not that request succeeds.
     * onDestroyView resets it, so a recreated view asks for an ad for its own container.
     */
    private var adLoaded = false
    /**
     * Assigned in onActivityCreated; the cast there throws if the activity is null or its
     * application is not an App.
     */
    lateinit var app: App
    lateinit var binding: FragmentMyBinding
    /**
     * Resolved from Koin as soon as the fragment is constructed, while dataStore below is resolved
     * lazily on first use.
     */
    private val loginRepository: LoginRepository = get()
    private val dataStore: UserDataStore by inject()

    private fun openAboutUs(view: View?) {
        startActivity(Intent(activity, AboutUsActivity::class.java))
    }

    // Opens the login screen unless the data store reports a logged-in user.
    private fun redirectIfNotLoggedIn(): Boolean {
        val isLoggedIn = dataStore.isLoggedIn()
        if (isLoggedIn) {
            return false
        }
        // Returns true only after opening the login screen, so callers know to skip their own
        // navigation.
        startActivity(Intent(activity, UserLoginActivity::class.java))
        return true
    }

    private fun observeData() {
        // Collection stops when the fragment leaves RESUMED and restarts on the next resume, so
        // the header never updates while paused. It ends with the view, so each view has one.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                dataStore.userInfoFlow().collectLatest { user ->
                    withContext(Dispatchers.Main) {
                        // In tourist and special modes only onResume sets the header, so this
                        // observer skips them. In other modes both this observer and onResume
                        // write tvNickname.
                        if (!AgreementPolicy.isTourist() && !AgreementPolicy.isSpecialUser()) {
                            if (user != null) {
                                binding.tvNickname.text = user.nickname
                                binding.imgUser.load(user.avatar)
                            } else {
                                binding.tvNickname.text = "登录/注册"
                                binding.imgUser.setImageResource(R.mipmap.default_avatar)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loginAsTourist() {
        // This scope is not tied to the fragment, so the login carries on after the view is
        // destroyed; the isResumed and context? checks below cover that case.
        CoroutineScope(Dispatchers.IO).launch {
            when (get<LoginRepository>().touristLogin()) {
                is ApiResult.Success -> {
                    withContext(Dispatchers.Main) {
                        // Calling onResume again redraws the header for the new tourist session; a
                        // view left meanwhile is redrawn on its next resume.
                        if (isResumed) onResume()
                    }
                }

                is ApiResult.Failure -> {
                    // context? yields null once the fragment is detached, and then no toast is
                    // shown.
                    withContext(Dispatchers.Main) { context?.showToast("游客登录Error") }
                }
            }
        }
    }

    private fun openPrivacyPolicy(view: View) {
        SimpleBrowserActivity.start(requireContext(), UrlProvider.privacyPolicyUrl(), "隐私协议")
    }

    private fun openUserAgreement(view: View) {
        SimpleBrowserActivity.start(requireContext(), UrlProvider.userAgreementUrl(), "用户协议")
    }

    private fun initViewComponent() {
        // The handlers take View? so they fit these method references; they are set once for each
        // created view.
        binding.ivAvatar.setOnClickListener(this::onProfileClick)
        binding.tvMyOrder.setOnClickListener(this::onOrdersClick)
        binding.tvMyService.setOnClickListener(this::onContactClick)
        binding.tvUserReport.setOnClickListener(this::onReportClick)
        binding.tvPrivacyPolicy.setOnClickListener(this::openPrivacyPolicy)
        binding.tvUserAgreement.setOnClickListener(this::openUserAgreement)
        binding.tvAboutUs.setOnClickListener(this::openAboutUs)
        // The mode is checked only when the view is built. Registered mode uses the tv* buttons
        // and first hides contactDialog, while tourist mode uses the ll* buttons. The nullable
        // lookups allow for layouts that lack these views.
        if (AgreementPolicy.isRegisteredUser()) {
            binding.root.findViewById<View?>(R.id.tvExitLogin)?.setOnDebounceClickListener {
                binding.root.findViewById<View>(R.id.contactDialog).gone()
                // Runs in the fragment's lifecycleScope, not the view's.
                DialogUtils.showConfirmDialog(requireContext(), "确定退出当前账号吗？") { lifecycleScope.launch {
                    // Waits for logout, without holding the main thread, before the session is
                    // cleared and a tourist login starts.
                    loginRepository.logout()
                    SessionManager.clear()
                    loginAsTourist()
                    showToast("退出成功！")
                } }
            }
            binding.root.findViewById<View?>(R.id.tvCancelAccount)?.setOnDebounceClickListener {
                binding.root.findViewById<View>(R.id.contactDialog).gone()
                // On failure this shows the server's message, or a fallback text, and keeps the
                // session. On success it follows the same steps as logout.
                val callBack: () -> Unit = { lifecycleScope.launch {
                    val result = loginRepository.cancelAccount()
                    // Returning here, before SessionManager.clear, leaves the current login in
                    // place.
                    if (result is ApiResult.Failure) {
                        showToast(result.error.errorMessage ?: "注销失败，稍后重试！")
                        return@launch
                    }
                    SessionManager.clear()
                    loginAsTourist()
                    showToast("注销成功！")
                } }
                DialogUtils.showCancelAccountDialog(
                    requireContext(), "账号注销后，您的账户信息将被删除，请谨慎操作", callBack
                )
            }
        } else if (AgreementPolicy.isTourist()) {
            // Tourist mode repeats the registered logout and cancellation steps, but it does not
            // hide contactDialog.
            binding.root.findViewById<View?>(R.id.llExitLogin)?.setOnDebounceClickListener {
                DialogUtils.showConfirmDialog(requireContext(), "确定退出当前账号吗？") { lifecycleScope.launch {
                    loginRepository.logout()
                    SessionManager.clear()
                    loginAsTourist()
                    showToast("退出成功！")
                } }
            }
            binding.root.findViewById<View?>(R.id.llCancelAccount)?.setOnDebounceClickListener {
                val callBack: () -> Unit = { lifecycleScope.launch {
                    val result = loginRepository.cancelAccount()
                    if (result is ApiResult.Failure) {
                        showToast(result.error.errorMessage ?: "注销失败，稍后重试！")
                        return@launch
                    }
                    SessionManager.clear()
                    loginAsTourist()
                    showToast("注销成功！")
                } }
                DialogUtils.showCancelAccountDialog(
                    requireContext(), "账号注销后，您的账户信息将被删除，请谨慎操作", callBack
                )
            }
        }
        // Started here so that collection begins only after binding exists.
        observeData()
    }

    /**
     * Opens the profile only when redirectIfNotLoggedIn returns false (it has opened the login
     * screen otherwise) and the user is not a tourist.
     */
    private fun onProfileClick(view: View?) {
        // redirectIfNotLoggedIn runs first and can open the login screen; the tourist check
        // applies only when that call returns false.
        if (!redirectIfNotLoggedIn() && !AgreementPolicy.isTourist()) {
            startActivity(Intent(activity, PersonActivity::class.java))
        }
    }

    private fun onOrdersClick(view: View?) {
        startActivity(Intent(activity, MyOrderActivity::class.java))
    }

    private fun onContactClick(view: View?) {
        // Tourist and registered users get the contact dialog, whose callback asks for storage
        // permission and then saves contact_image. Every other mode opens ContactServiceActivity.
        if (AgreementPolicy.isTourist() || AgreementPolicy.isRegisteredUser()) {
            DialogUtils.showContactServiceDialog(requireContext()) { dialog ->
                val activity = requireActivity()
                activity.requestStoragePermission {
                    // requireActivity throws if the fragment has been detached by the time
                    // permission is granted.
                    val saveDialog = ImageSaveDialog(requireActivity())
                    saveDialog.show(R.mipmap.contact_image) { isSuccess ->
                        if (isSuccess) {
                            showToast("已保存到手机相册")
                        } else {
                            showToast("图片保存失败")
                        }
                    }
                }
            }
        } else {
            startActivity(Intent(activity, ContactServiceActivity::class.java))
        }
    }

    private fun onReportClick(view: View?) {
        startActivity(Intent(activity, UserReportActivity::class.java))
    }

    fun loadFeedAd() {
        val activity = requireActivity()
        // The container keeps its layout visibility until the loader calls this lambda, which then
        // makes it visible.
        AdLoaders.loadFeed(activity, binding.feedAdContainer, {
            binding.feedAdContainer.visibility = View.VISIBLE
        })
    }

    /**
     * This runs after onCreateView, so binding is already set when initViewComponent wires the
     * views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        app = activity?.application as App
        initViewComponent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent; the returned root becomes the fragment's view.
        binding = FragmentMyBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adLoaded = false
    }

    override fun onResume() {
        super.onResume()
        // A resume while the fragment is hidden skips the ad, and it stays unloaded until a later
        // resume happens while shown.
        if (!adLoaded && !isHidden) {
            loadFeedAd()
            adLoaded = true
        }
        // The header is chosen from this one snapshot, combined with the policy mode and
        // SessionManager.isLoggedIn.
        val user = SessionManager.currentUser()
        if (AgreementPolicy.isRegisteredUser()) {
            // These listeners are set again on every resume and replace the ones set before.
            ImmersionBar.with(this).titleBar(R.id.titles).statusBarDarkFont(false).init()
            // Hiding contactDialog on each resume means a panel left open before the pause starts
            // out closed.
            binding.root.findViewById<View>(R.id.contactDialog).gone()
            binding.root.findViewById<View>(R.id.tvContact)
                .setOnDebounceClickListener { binding.root.findViewById<View>(R.id.contactDialog).visible() }
            binding.root.findViewById<View>(R.id.tvContactClose)
                .setOnDebounceClickListener { binding.root.findViewById<View>(R.id.contactDialog).gone() }

            // A cached user with no active session still gets the login prompt, because both
            // checks must pass.
            if (user != null && SessionManager.isLoggedIn()) {
                binding.tvNickname.text = user.nickname
                binding.root.findViewById<TextView>(R.id.tvSpecialTitle).text = "享受您的省钱之旅"
                binding.root.findViewById<View>(R.id.tvContact).visible()
            } else {
                binding.tvNickname.text = "登录/注册"
                binding.root.findViewById<TextView>(R.id.tvSpecialTitle).text = "点击马上登录 >>"
                binding.root.findViewById<View>(R.id.tvContact).gone()
            }
        } else if (AgreementPolicy.isTourist()) {
            if (user != null && SessionManager.isLoggedIn()) {
                // Each "*" becomes "x", so "ab**12" is shown as "abxx12". A null nickname leaves
                // the text null.
                binding.tvNickname.text = user.nickname?.replace("*", "x")
                // invisible keeps the title's space in the layout, whereas the exit and cancel
                // rows below are hidden with gone when logged out.
                binding.root.findViewById<TextView?>(R.id.tvSpecialTitle)?.invisible()
                binding.root.findViewById<View?>(R.id.llExitLogin)?.visible()
                binding.root.findViewById<View?>(R.id.llCancelAccount)?.visible()
            } else {
                binding.tvNickname.text = "登录/注册"
                binding.root.findViewById<TextView?>(R.id.tvSpecialTitle)?.text = "点击马上登录"
                binding.root.findViewById<View?>(R.id.llExitLogin)?.gone()
                binding.root.findViewById<View?>(R.id.llCancelAccount)?.gone()
            }
        } else if (AgreementPolicy.isSpecialUser()) {
            if (user != null && SessionManager.isLoggedIn()) {
                binding.tvNickname.text = user.nickname
                binding.root.findViewById<TextView?>(R.id.tvSpecialTitle)?.text =
                    "全网省钱宝，越用越省"
                // About-us is shown only while logged in; invisible keeps its slot so the layout
                // does not shift.
                binding.root.findViewById<View?>(R.id.tvAboutUs)?.visible()
            } else {
                binding.tvNickname.text = "登录/注册"
                binding.root.findViewById<TextView?>(R.id.tvSpecialTitle)?.text = "点击马上登录"
                binding.root.findViewById<View?>(R.id.tvAboutUs)?.invisible()
            }
        }
    }
}
