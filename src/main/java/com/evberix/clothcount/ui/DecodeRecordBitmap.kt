package com.evberix.clothcount.ui

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解码记录图片：CPU 像素处理在 Default 线程池。 */
suspend fun ClothCountViewModel.decodeRecordBitmap(imagePath: String): Bitmap? =
    withContext(Dispatchers.Default) { decodeSampledFile(imagePath) }
