package com.ralterix.android.wmoney.wxapi

import android.app.Activity
import android.os.Bundle
import com.ralterix.android.wmoney.utils.WechatAuthHelper
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.koin.android.ext.android.get

/** WeChat delivers its pay answer to this activity; it hands it on to [WechatAuthHelper]. */
class WXPayEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WXAPIFactory.createWXAPI(this, null).handleIntent(intent, get<WechatAuthHelper>())
        finish()
    }
}
