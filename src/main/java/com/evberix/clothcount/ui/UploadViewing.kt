package com.evberix.clothcount.ui

import android.graphics.Bitmap

import com.evberix.clothcount.network.CloudDetectClient

/** 上传查看/编辑后的标注（圆心与半径）。 */
suspend fun ClothCountViewModel.uploadViewing(bmp: Bitmap): Boolean =
    CloudDetectClient.uploadAnnotations(
        _serverUrl.value, bmp, _viewingCenters.value, _viewingRadii.value,
    )
