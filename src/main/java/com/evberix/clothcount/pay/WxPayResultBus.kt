/*
 * Passes WeChat pay errCodes to collectors of result through one process-wide shared flow.
 */
package com.evberix.clothcount.pay

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 微信支付结果回调总线（单例）：投递 errCode，订阅方通过 [result] 接收。
 */
object WxPayResultBus {
    private val _result = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val result: SharedFlow<Int> = _result.asSharedFlow()

    fun emit(errCode: Int) {
        // tryEmit never suspends; with no collector the code is lost because there is no replay,
        // and a busy collector gets at most one buffered extra.
        _result.tryEmit(errCode)
    }
}
