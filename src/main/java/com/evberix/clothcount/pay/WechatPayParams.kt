package com.evberix.clothcount.pay

/** 服务端下单返回的微信支付参数（pay_params），由 [WxPayManager.sendPay] 转成 PayReq。 */
data class WechatPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
