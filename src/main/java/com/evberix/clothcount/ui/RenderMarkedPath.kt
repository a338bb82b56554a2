/*
 * Draws the view model's current detections onto a bitmap and returns the path where it was saved
 * internally.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.opencv.ClothMarkerPainter
import com.evberix.clothcount.opencv.ImageUtils

/** 渲染标注图并保存，返回保存路径 */
internal suspend fun ClothCountViewModel.renderMarkedPath(bmp: Bitmap): String {
    // Centers, radii and count are read as they stand at call time.
    val markerBmp = ClothMarkerPainter.generateResultImage(
        bmp,
        detectedCenters.value,
        detectedRadii.value,
        currentCount.value,
        System.currentTimeMillis()
    )
    return ImageUtils.saveToInternal(app, markerBmp, newImageFilename("record"))
}
