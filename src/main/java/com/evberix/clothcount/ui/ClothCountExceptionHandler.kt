/*
 * A coroutine context element that receives uncaught coroutine exceptions and does nothing but log
 * them with their stack trace.
 */
package com.evberix.clothcount.ui

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * 兜住协程内未被捕获的异常，只记录日志。
 */
class ClothCountExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Nothing is rethrown; the exception ends here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("ClothCount", "协程异常（已兜底）", exception)
    }
}
