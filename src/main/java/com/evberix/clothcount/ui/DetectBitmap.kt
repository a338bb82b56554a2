package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.opencv.ClothCircleDetector

/** 检测图中的布料圆 */
internal suspend fun detectBitmap(bmp: Bitmap): ClothCircleDetector.DetectionResult =
    ClothCircleDetector.detectClothCircles(bmp)
