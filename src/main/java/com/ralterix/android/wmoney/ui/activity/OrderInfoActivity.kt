/*
 * Runs the checkout screen for one goods item. It shows the item passed in the launching intent,
 * keeps the phone field in step with stored user info, lets the user pick WeChat or Alipay, and
 * then drives a two-step request: create the order, then fetch payment parameters. Alipay is paid
 * inline with PayTask and its result is handled in payData. WeChat parameters are handed to
 * OrderInfoViewModel, and the outcome comes back through statusFlow, which collectFlow observes.
 * The payType field is written by the option click handlers and read when paying.
 */
package com.ralterix.android.wmoney.ui.activity

import android.os.Bundle
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.alipay.sdk.app.PayTask
import com.ralterix.android.ad.core.AdLoaders
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.network.api.model.GoodsListBean
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityOrderInfoBinding
import com.ralterix.android.wmoney.extensions.requestStoragePermission
import com.ralterix.android.wmoney.extensions.setOnDebounceClickListener
import com.ralterix.android.wmoney.ui.BaseActivity
import com.ralterix.android.wmoney.utils.AppInstallUtils
import com.ralterix.android.wmoney.utils.DialogUtils
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.ImageSaveDialog
import com.ralterix.android.wmoney.utils.WechatAuthHelper
import com.ralterix.android.wmoney.viewmodel.OrderInfoViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class OrderInfoActivity : BaseActivity() {
    private lateinit var binding: ActivityOrderInfoBinding
    private val userDataStore: UserDataStore by inject()
    private val viewModel: OrderInfoViewModel by inject()

    /**
     * Replaced in onCreate from the "goods_data" extra. If that extra is missing or is not a
     * GoodsListBean, the empty default stays, and both the screen and the order request use its
     * default fields.
     */
    var item: GoodsListBean = GoodsListBean()
    /**
     * Written only by the two option click handlers. payData's final when has branches for 1 and 2
     * only, so any other value would stop the flow after createPay without starting a payment.
     */
    var payType = 2 // 支付方式 1：微信 2：支付宝
    var mobile: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.transparentStatusBar(this)
        binding = ActivityOrderInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The safe cast plus elvis means a wrong or absent extra never throws here; it falls back
        // to an empty bean.
        item = intent.getSerializableExtra("goods_data") as? GoodsListBean ?: GoodsListBean()
        // Started before initViewComponent wires the pay button, so the status collector exists
        // before any WeChat payment can report back.
        collectFlow()
        initViewComponent()
    }
    private fun initViewComponent() {
        AdLoaders.loadAd(this)
        binding.titleBar.tvTitle.text = "订单页"
        binding.titleBar.ivBack.setOnClickListener { finish() }
        binding.tvGoodsTitle.text = item.title
        binding.tvAmount.text = "¥${item.amount}"

        lifecycleScope.launch {
            // Collection stops when the screen pauses and restarts on resume, so the phone field
            // is refreshed after returning from another screen. A null user info yields an empty
            // string, which then fails the 11-character check on pay.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                userDataStore.userInfoFlow()
                    .collect { userInfo ->
                        withContext(Dispatchers.Main) {
                            binding.tvMobile.text = userInfo?.mobile ?: ""
                            mobile = userInfo?.mobile ?: ""
                        }
                    }
            }
        }
        binding.rlWx.setOnDebounceClickListener {
            binding.ivWx.setImageResource(R.drawable.ic_pay_checked)
            binding.ivZfb.setImageResource(R.drawable.ic_pay_unchecked)
            payType = 1
        }
        binding.rlZfb.setOnDebounceClickListener {
            binding.ivWx.setImageResource(R.drawable.ic_pay_unchecked)
            binding.ivZfb.setImageResource(R.drawable.ic_pay_checked)
            payType = 2
        }
        binding.tvPay.setOnDebounceClickListener {
            // Only the length of the displayed text is checked, not its characters. For example, a
            // 10-character number is rejected, while any 11-character text passes.
            if (binding.tvMobile.text.length != 11){
                this@OrderInfoActivity.showToast("请输入正确的手机号")
                return@setOnDebounceClickListener
            }else if (payType == 1 ){
                if (!AppInstallUtils.isWechatInstalled(this))  {
                    this@OrderInfoActivity.showToast("请先安装微信")
                    return@setOnDebounceClickListener
                }
            }else if (payType == 2 ){
                if (!AppInstallUtils.isAlipayInstalled(this))  {
                    this@OrderInfoActivity.showToast("请先安装支付宝")
                    return@setOnDebounceClickListener
                }
            }
            payData()
        }
    }
    private fun collectFlow() {
        lifecycleScope.launch {
            // CREATED keeps this collector running while the activity is stopped. A WeChat result
            // can then still be handled while the WeChat app is in front.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                launch {
                    viewModel.statusFlow().collect { status ->
                        when(status) {
                            is WechatAuthHelper.PayState.Failed -> {
                                withContext(Dispatchers.Main) {
                                    showToast(status.message)
                                }
                                // The failed state is cleared only after the toast has been shown
                                // on the main thread.
                                viewModel.resetState()
                            }
                            is WechatAuthHelper.PayState.Success -> {
                                // Cleared first, before the dialog is built, so the dialog
                                // callbacks run with the state already reset.
                                viewModel.resetState()
                                // The three flavor texts differ only in how the "我的" / "红包" menu
                                // path is written. The same selection is repeated in the Alipay
                                // branch of payData.
                                val msg = if (AgreementPolicy.isPrimaryFlavor()){
                                    "优惠券为通用红包，充值成功后自动到账，可到对应APP中“我的-红包”中查看使用，有效期30天，最晚24小时内到账，如未到账请联系客服。"
                                }else if (AgreementPolicy.isSecondaryFlavor()){
                                    "优惠券为通用红包，充值成功后自动到账，可到对应APP中“我的”“红包”中查看使用，有效期30天，最晚24小时内到账，如未到账请联系客服。"
                                }else {
                                    "优惠券为通用红包，充值成功后自动到账，可到对应APP中“我的”_“红包”中查看使用，有效期30天，最晚24小时内到账，如未到账请联系客服。"
                                }
                                // The first callback closes the screen. The second opens the
                                // contact flow: a QR-image dialog for the primary flavor, and
                                // ContactServiceActivity for every other flavor.
                                DialogUtils.showPaySuccessDialog(this@OrderInfoActivity, msg, {
                                    finish()
                                }, {
                                    if (AgreementPolicy.isPrimaryFlavor()) {
                                        DialogUtils.showContactServiceDialog(this@OrderInfoActivity) {
                                            // Storage permission is requested before the QR image
                                            // is saved. The save result is reported back as a
                                            // toast.
                                            requestStoragePermission {
                                                ImageSaveDialog(this@OrderInfoActivity).show(R.mipmap.ic_contact_qrcode) { success ->
                                                    if (success) {
                                                        this@OrderInfoActivity.showToast("已保存到手机相册")
                                                    } else {
                                                        this@OrderInfoActivity.showToast("图片保存失败")
                                                    }
                                                }
                                            }
                                        }
                                    }else {
                                        this@OrderInfoActivity.startActivity(Intent(this@OrderInfoActivity, ContactServiceActivity::class.java))

                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    private fun payData(){
        lifecycleScope.launch {
            // The order request runs on IO and resumes on lifecycleScope's dispatcher with the
            // ApiResult. Its arguments are the item id as a string, the phone text from the view,
            // and payType as an Int.
            val ret = withContext(Dispatchers.IO){
                val loginRepository: LoginRepository = get()
                loginRepository.getCreateOrder(item.id.toString(), binding.tvMobile.text.toString(), payType)
            }

            // Used only to leave on Failure. The Success branch's value is discarded.
            when(ret){
                is ApiResult.Success -> ret
                is ApiResult.Failure -> {
                    withContext(Dispatchers.Main) {
                        showToast("创建订单失败")
                    }
                    return@launch
                }
            }
            // The Failure branch returns, so ret is smart-cast to Success from here on.
            // A null order number becomes an empty string and is still passed on to createPay.
            val orderNo = ret.data.order_no ?: ""
            // Unlike getCreateOrder, createPay receives payType as a string. For example, 2
            // becomes "2".
            val pay = viewModel.createPay(orderNo, payType.toString())
            // Any non-Success result ends the flow with a message to the user.
            when(pay){
                is ApiResult.Success -> pay
                else -> {
                    this@OrderInfoActivity.showToast("创建支付失败")
                    return@launch
                }
            }
            // Only two methods exist here. For WeChat this coroutine ends right after handing off
            // the data; for Alipay it waits for the SDK result.
            when(payType){
                1->{
                    // 微信支付
                    lifecycleScope.launch(Dispatchers.IO) {
                        viewModel.onPayData(pay.data)
                    }
                }
                2->{
                    // 支付宝支付
                    val payTaskResult = async(Dispatchers.IO) {
                        val alipay = PayTask(this@OrderInfoActivity)
                        val payInfo = pay.data.payData?.applyPayStr ?: ""
                        alipay.payV2(payInfo, true)
                    }
                    println("支付宝支付参数: ${pay.data.payData?.applyPayStr}")
                    val payResult = payTaskResult.await()
                    // A null result map gives null, and a map without "resultStatus" gives "".
                    // Neither matches 9000 or 6001, so both end in the "支付失败" toast.
                    val resultStatus = payResult?.let { it["resultStatus"] ?: "" }
                    // "9000" is Alipay's success status. Here the dialog is shown directly,
                    // without going through the view model's status flow.
                    if (resultStatus == "9000") {
                        val msg = if (AgreementPolicy.isPrimaryFlavor()){
                            "优惠券为通用红包，充值成功后自动到账，可到对应APP中“我的-红包”中查看使用，有效期30天，最晚24小时内到账，如未到账请联系客服。"
                        }else if (AgreementPolicy.isSecondaryFlavor()){
                            "优惠券为通用红包，充值成功后自动到账，可到对应APP中“我的”“红包”中查看使用，有效期30天，最晚24小时内到账，如未到账请联系客服。"
                        }else {
                            "优惠券为通用红包，充值成功后自动到账，可到对应APP中“我的”_“红包”中查看使用，有效期30天，最晚24小时内到账，如未到账请联系客服。"
                        }
                        // These are the same callbacks as the WeChat success dialog in
                        // collectFlow. A change to one should be mirrored in the other.
                        DialogUtils.showPaySuccessDialog(this@OrderInfoActivity, msg, {
                            finish()
                        }, {
                            if (AgreementPolicy.isPrimaryFlavor()) {
                                DialogUtils.showContactServiceDialog(this@OrderInfoActivity) {
                                    requestStoragePermission {
                                        ImageSaveDialog(this@OrderInfoActivity).show(R.mipmap.ic_contact_qrcode) { success ->
                                            if (success) {
                                                this@OrderInfoActivity.showToast("已保存到手机相册")
                                            } else {
                                                this@OrderInfoActivity.showToast("图片保存失败")
                                            }
                                        }
                                    }
                                }
                            }else {
                                this@OrderInfoActivity.startActivity(Intent(this@OrderInfoActivity, ContactServiceActivity::class.java))

                            }
                        })
                    } else if (resultStatus == "6001") {
                        // 用户取消支付
                        withContext(Dispatchers.Main) {
                            showToast("取消支付")
                        }
                    } else {
                        // Any status other than 9000 or 6001 is reported as a generic failure.
                        // This includes processing or network statuses from the SDK.
                        withContext(Dispatchers.Main) {
                            showToast("支付失败")
                        }
                    }
                }
            }
        }
    }
}
