/*
 * Builds an about screen whose links open document pages in SimpleBrowserActivity, each with a
 * fixed title, and shows a version line and an extra-info row. onCreate inflates the binding and
 * then calls initViewComponent, which wires listeners according to the AgreementPolicy flavor
 * checks. The primary and secondary flavors attach different handlers to the views with ids w0 and
 * x0, while b2, c2 and the two shield views get listeners in every flavor. A view looked up by id
 * that is absent from the layout is skipped through the safe call.
 */
package com.ralterix.android.wmoney.ui.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import config.ChannelConfig
import com.ralterix.android.ad.core.AdSdk
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.extrainfo.ExtraInfoLayoutMediator
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.App
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityAboutUsBinding
import com.ralterix.android.wmoney.ui.BaseActivity
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.UrlProvider
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject

class AboutUsActivity : BaseActivity() {

    /**
     * Koin resolves this lazily on first read, which happens inside initViewComponent when the
     * version text is built.
     */
    private val channelInfo:ChannelConfig by inject()

    /**
     * Koin resolves this as soon as the activity object is constructed, before onCreate runs.
     */
    private val loginRepository:LoginRepository = get()

    /**
     * Assigned in onCreate before initViewComponent runs; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding : ActivityAboutUsBinding
    lateinit var app : App

    fun onBackClicked(view: View) {
        finish()
    }

    //服务协议
    fun openServiceAgreement(view: View) {
        SimpleBrowserActivity.start(this,  UrlProvider.userAgreementUrl(), "服务协议")
    }

    // 第三方信息共享清单
    fun openThirdPartyShareList(view: View) {
        SimpleBrowserActivity.start(this, UrlProvider.thirdPartyShareListUrl(), "第三方信息共享清单")
    }

    // 隐私政策
    fun openPrivacyPolicy(view: View) {
        SimpleBrowserActivity.start(this,UrlProvider.privacyPolicyUrl(), "隐私政策")
    }

    fun openPersonalInfoList(view: View){
        SimpleBrowserActivity.start(this, UrlProvider.personalInfoListUrl(), "个人信息收集清单")
    }

    fun openSharedInfoList(view: View){
        SimpleBrowserActivity.start(this, UrlProvider.thirdPartyShareListUrl(), "第三方信息共享清单")
    }

    /**
     * Empty bodies: attaching any click listener makes a view clickable, so taps on the shield
     * views are consumed here and do not reach the views underneath.
     */
    fun onFirstNoopClick(view: View) {}

    fun onSecondNoopClick(view: View) {}

    fun openPrivacyClause(view: View){
        SimpleBrowserActivity.start(this,  UrlProvider.privacyPolicyUrl(), "隐私条款")
    }

    fun openUserAgreement(view: View){
        SimpleBrowserActivity.start(this,  UrlProvider.userAgreementUrl(), "用户协议")
    }

    fun openPersonalInfoCollection(view: View){
        SimpleBrowserActivity.start(this, UrlProvider.personalInfoListUrl(), "个人信息收集清单")
    }


    fun initViewComponent(){
        binding.titleBar.tvTitle.text = "关于我们"
        binding.titleBar.ivBack.setOnClickListener { onBackClicked(it) }

        // The version text format depends on the flavor: primary uses a full-width colon,
        // secondary adds a v prefix, and any other flavor uses an ASCII colon. Each format appends
        // the channel and the ad SDK version.
        if(AgreementPolicy.isPrimaryFlavor()){
            binding.versionText.text = "版本号：1.2.1 ${channelInfo.channel} ${AdSdk.sdkVersion()}"
        }else if(AgreementPolicy.isSecondaryFlavor()) {
            // In the secondary flavor, x0 and w0 open the agreement and privacy pages from here.
            // The primary flavor wires the same ids further down, using different page titles.
            findViewById<View>(R.id.x0)?.setOnClickListener {
                openServiceAgreement(it)
            }

            findViewById<View>(R.id.w0)?.setOnClickListener {
                openPrivacyPolicy(it)
            }
            binding.versionText.text = "版本号：v1.2.1 ${channelInfo.channel} ${AdSdk.sdkVersion()}"
        }else{
            binding.versionText.text = "版本号:1.2.1 ${channelInfo.channel} ${AdSdk.sdkVersion() }"
        }

        // These two rows get listeners in every flavor; c2 opens the same URL as
        // openThirdPartyShareList.
        binding.root.findViewById<View>(R.id.b2)?.setOnClickListener {
            openPersonalInfoList(it)
        }

        binding.root.findViewById<View>(R.id.c2)?.setOnClickListener {
            openSharedInfoList(it)
        }

        binding.firstClickShield.setOnClickListener {
            onFirstNoopClick(it)
        }

        binding.secondClickShield.setOnClickListener {
            onSecondNoopClick(it)
        }

        // A missing Koin property falls back to an empty string instead of throwing.
        val projectId = getKoin().getProperty("projectId", "")
        val appClient = getKoin().getProperty("appClient", "")
        // The activity's lifecycleScope is handed to the mediator, and that scope is cancelled
        // when the activity is destroyed. A null link is passed on as an empty string.
        ExtraInfoLayoutMediator(binding.extraInfoLayout).attach(lifecycleScope, projectId, appClient) { extra ->
            SimpleBrowserActivity.start(this, extra.link ?: "", "APP备案查询")
        }

        // This primary-flavor wiring runs after the shared setup. The secondary branch above does
        // not run in this flavor, so these are the only listeners on w0 and x0.
        if (AgreementPolicy.isPrimaryFlavor()) {
            binding.root.findViewById<View>(R.id.w0)?.setOnClickListener {
                openPrivacyClause(it)
            }

            binding.root.findViewById<View>(R.id.x0)?.setOnClickListener {
                openUserAgreement(it)
            }

            binding.root.findViewById<View>(R.id.M0)?.setOnClickListener {
                openPersonalInfoCollection(it)
            }

            binding.root.findViewById<View>(R.id.Z0)?.setOnClickListener {
                openThirdPartyShareList(it)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.transparentStatusBar(this)
        // The binding must be inflated and set as content before initViewComponent runs, because
        // that method reads binding and looks up views under its root.
        binding = ActivityAboutUsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        app = application as App
        initViewComponent()
    }
}
