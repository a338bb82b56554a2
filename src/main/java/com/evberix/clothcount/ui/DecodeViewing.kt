package com.evberix.clothcount.ui

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解码查看/编辑大图：大图解码在 Default 线程池。 */
suspend fun ClothCountViewModel.decodeViewing(path: String): Bitmap? =
    withContext(Dispatchers.Default) { decodeSampledFile(path) }
