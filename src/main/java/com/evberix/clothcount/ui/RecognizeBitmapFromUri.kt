package com.evberix.clothcount.ui

import android.graphics.Bitmap
import android.net.Uri
import com.evberix.clothcount.opencv.ImageUtils

/**
 * 把相册/文件 Uri 转成可供识别算法使用的位图。
 */
internal fun ClothCountViewModel.recognizeBitmapFromUri(uri: Uri): Bitmap =
    ImageUtils.loadBitmapFromUri(app, uri)
