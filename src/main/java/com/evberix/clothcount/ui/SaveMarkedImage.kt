/*
 * Saves the final bitmap to internal storage, then recycles all three bitmaps and returns the
 * saved path or null.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.opencv.ImageUtils

/**
 * 保存最终的标记图，并回收过程中产生的位图对象。
 */
internal fun ClothCountViewModel.saveMarkedImage(finalImg: Bitmap, base: Bitmap, marked: Bitmap): String? {
    val markedPath = ImageUtils.saveToInternal(app, finalImg, newImageFilename("record"))
    // Recycling comes after the save, which still reads finalImg; callers must not use any of
    // these bitmaps afterward.
    base.recycle()
    marked.recycle()
    finalImg.recycle()
    return markedPath
}
