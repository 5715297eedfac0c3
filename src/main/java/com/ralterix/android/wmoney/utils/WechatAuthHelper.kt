/*
 * Bridges WeChat pay into a Flow. pay() builds a PayReq from the server's PayData and hands it to
 * the WeChat SDK. WeChat's answer arrives later through onResp, which WXPayEntryActivity feeds to
 * this object. Both start-up failures and WeChat's answers go into one SharedFlow that holds only
 * the latest state.
 */
package com.ralterix.android.wmoney.utils

import android.content.Context
import com.ralterix.android.repository.network.api.model.PayData
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** WeChat pay: sends the pay request to WeChat; WeChat's answer (onResp) arrives on [statusFlow]. */
class WechatAuthHelper(private val context: Context) : IWXAPIEventHandler {
    sealed class PayState {
        object Success : PayState()
        data class Failed(val message: String) : PayState()
    }

    /**
     * replay = 1 lets a collector that subscribes after the answer still receive it. DROP_OLDEST
     * keeps only the newest state and makes tryEmit always succeed. resetState clears the replay,
     * so an old result is not replayed to the next payment.
     */
    private val state = MutableSharedFlow<PayState>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun statusFlow(): Flow<PayState> = state

    fun resetState() = state.resetReplayCache()

    fun pay(data: PayData?) {
        val api = WXAPIFactory.createWXAPI(context, data?.appid)
        val request = PayReq().apply {
            appId = data?.appid
            partnerId = data?.partnerid
            prepayId = data?.prepayid
            packageValue = data?.packageValue
            nonceStr = data?.noncestr
            timeStamp = data?.timestamp
            sign = data?.sign
        }
        // Short-circuit order: with null data nothing is registered or sent, and a failed
        // registration skips the send. A successful send only means WeChat accepted the request,
        // and the outcome comes later through onResp.
        if (data == null || !api.registerApp(data.appid) || !api.sendReq(request)) {
            state.tryEmit(PayState.Failed("微信支付失败"))
        }
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        // ERR_OK maps to Success. Any other code maps to Failed, with WeChat's errStr as the
        // message or a fixed text when errStr is null.
        state.tryEmit(
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) PayState.Success
            else PayState.Failed(resp.errStr ?: "支付失败")
        )
    }
}
