package com.evberix.clothcount.ui

import android.graphics.Bitmap

/** 解码待处理队列项的图片 */
suspend fun ClothCountViewModel.processBatchItem(item: BatchItem): Bitmap =
    decodePendingBitmap(item.source)
