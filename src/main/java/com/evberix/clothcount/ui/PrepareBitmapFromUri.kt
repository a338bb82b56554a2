package com.evberix.clothcount.ui

import android.graphics.Bitmap
import android.net.Uri
import com.evberix.clothcount.opencv.ImageUtils

/**
 * 把相册/文件 Uri 转成位图，供识别前的准备使用。
 */
internal fun ClothCountViewModel.prepareBitmapFromUri(uri: Uri): Bitmap =
    ImageUtils.loadBitmapFromUri(app, uri)
