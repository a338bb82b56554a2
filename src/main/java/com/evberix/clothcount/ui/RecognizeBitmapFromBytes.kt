package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.opencv.ImageUtils

/**
 * 从相机字节数组直接解码出识别用位图。
 */
internal fun recognizeBitmapFromBytes(bytes: ByteArray, rotationDegrees: Int): Bitmap =
    ImageUtils.loadBitmapFromBytes(bytes, rotationDegrees)
