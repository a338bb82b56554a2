/*
 * Decodes captured image bytes into a Bitmap through ImageUtils, passing rot along, on the Default
 * dispatcher.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap

import com.evberix.clothcount.opencv.ImageUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解码拍摄图：CPU 像素处理在 Default 线程池。 */
suspend fun ClothCountViewModel.decodeCapture(bytes: ByteArray, rot: Int): Bitmap =
    withContext(Dispatchers.Default) {
        ImageUtils.loadBitmapFromBytes(bytes, rot)
    }
