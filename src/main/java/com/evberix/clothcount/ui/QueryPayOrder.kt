package com.evberix.clothcount.ui

import com.evberix.clothcount.pay.PayClient

/**
 * 查询支付订单状态，供轮询使用。
 */
internal fun ClothCountViewModel.queryPayOrder(orderNo: String): PayClient.QueryResult =
    PayClient.queryOrder(_serverUrl.value, orderNo)
