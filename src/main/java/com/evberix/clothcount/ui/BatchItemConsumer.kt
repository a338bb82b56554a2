/*
 * Takes one pending batch image out of a shared array and processes it on the IO dispatcher,
 * returning the resulting bitmap.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 消费一张批量待处理图片：取出后立即把槽位置空，再在 IO 线程完成处理并返回结果图。
 * 槽位为空说明该张已被消费过，此时直接抛异常中止，而不是静默跳过。
 */
internal suspend fun consumeBatchItem(
    pending: Array<BatchItem?>,
    model: ClothCountViewModel,
    i: Int,
): Bitmap {
    val item = pending[i] ?: error("批量队列第 $i 张已被消费")
    // The slot is cleared before processing, so a repeat call fails even if processing throws.
    pending[i] = null
    return withContext(Dispatchers.IO) {
        model.processBatchItem(item)
    }
}
