/*
 * Connects the order's payment steps. createPay asks the repository for pay parameters, onPayData
 * passes their payData to WeChat through WechatAuthHelper, and statusFlow and resetState expose
 * that helper's latest-result stream. The model keeps no state of its own.
 */
package com.ralterix.android.wmoney.viewmodel

import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.network.api.model.PayBean
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.utils.WechatAuthHelper

/** The pay request of an order, and WeChat pay's answer. */
class OrderInfoViewModel(
    private val loginRepository: LoginRepository,
    private val wechat: WechatAuthHelper
) {
    suspend fun createPay(orderNo: String, payType: String): ApiResult<PayBean> =
        loginRepository.createPay(orderNo, payType)

    fun onPayData(pay: PayBean) = wechat.pay(pay.payData)

    fun statusFlow() = wechat.statusFlow()

    fun resetState() = wechat.resetState()
}
