/*
 * Receives WeChat SDK callback intents and hands each one to the SDK handler obtained from
 * WxPayManager. For pay responses it forwards the result code to WxPayResultBus.
 */
package com.evberix.clothcount.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.evberix.clothcount.pay.WxPayManager
import com.evberix.clothcount.pay.WxPayResultBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** 微信支付回调入口：微信按「包名.wxapi.WXPayEntryActivity」回调，把 errCode 投递到 [WxPayResultBus]。 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the activity's stored intent to the newest callback before it is handled.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        WxPayManager.init(applicationContext)
        // If there is no API, or the API does not accept the intent, the activity closes at once.
        if (WxPayManager.getApi()?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // Only pay-type responses reach the bus, but every response closes the activity.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) WxPayResultBus.emit(resp.errCode)
        finish()
    }
}
