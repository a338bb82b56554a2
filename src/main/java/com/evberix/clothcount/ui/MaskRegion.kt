package com.evberix.clothcount.ui

import android.graphics.Bitmap

/**
 * 把 [pointsXy] 围成的区域之外涂黑，只保留选区内容用于识别。
 */
internal fun ClothCountViewModel.maskRegion(src: Bitmap, pointsXy: FloatArray): Bitmap =
    maskOutsideBlack(src, pointsXy)
