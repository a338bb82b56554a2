/*
 * Maps each WeChat Pay result code from a flow onto view-model state: success starts order
 * polling, while cancel or failure clears the busy flag and sets a message.
 */
package com.evberix.clothcount.ui

import kotlinx.coroutines.flow.FlowCollector

/** 微信支付结果（0 成功 / -2 取消 / 其它失败）。 */
class WxResultCollector(private val vm: ClothCountViewModel) : FlowCollector<Int> {
    override suspend fun emit(errCode: Int) {
        when (errCode) {
            0 -> vm.pollOrder()                        // 成功后查询订单状态
            -2 -> { vm._payBusy.value = false; vm._payMessage.value = "已取消支付" }
            else -> {
                vm._payBusy.value = false
                vm._payMessage.value = "微信支付失败（errCode=$errCode），请重试"
            }
        }
    }
}
