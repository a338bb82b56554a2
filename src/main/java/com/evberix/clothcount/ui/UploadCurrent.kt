package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.network.CloudDetectClient

/** 把当前图片和圆心/半径上传至服务器 */
suspend fun ClothCountViewModel.uploadCurrent(bmp: Bitmap): Boolean =
    CloudDetectClient.uploadAnnotations(
        serverUrl.value,
        bmp,
        detectedCenters.value,
        detectedRadii.value
    )
