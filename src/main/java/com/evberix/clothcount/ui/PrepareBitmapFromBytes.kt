package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.opencv.ImageUtils

/**
 * 从相机字节数组按旋转角度解码出位图，供识别前的准备使用。
 */
internal fun prepareBitmapFromBytes(bytes: ByteArray, rotationDegrees: Int): Bitmap =
    ImageUtils.loadBitmapFromBytes(bytes, rotationDegrees)
