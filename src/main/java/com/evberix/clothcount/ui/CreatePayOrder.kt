package com.evberix.clothcount.ui

import com.evberix.clothcount.network.CloudDetectClient
import com.evberix.clothcount.pay.PayClient

/**
 * 为指定套餐创建支付订单。
 */
internal fun ClothCountViewModel.createPayOrder(token: String, tier: CloudDetectClient.Tier): PayClient.CreateResult =
    PayClient.createOrder(_serverUrl.value, token, tier.credits)
