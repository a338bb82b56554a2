/*
 * Composes batch tiles into a plain and a marked collage, saves both to internal storage and
 * serializes the detected centers and radii into one string.
 */
package com.evberix.clothcount.ui

import com.evberix.clothcount.data.serializeCenters
import com.evberix.clothcount.opencv.BatchCollage
import com.evberix.clothcount.opencv.ImageUtils

/** 返回 (plainPath, markedPath, centersStr) */
internal suspend fun composeAndSaveBatch(
    vm: ClothCountViewModel,
    tileInputs: List<BatchCollage.TileInput>,
    now: Long
): Triple<String, String, String> {
    val result = BatchCollage.compose(tileInputs, now)
    val plainPath = ImageUtils.saveToInternal(vm.app, result.plain, newImageFilename("batch"))
    val markedPath = ImageUtils.saveToInternal(vm.app, result.marked, newImageFilename("batch"))
    val centersStr = serializeCenters(result.centers, result.radii)
    // The bitmaps are recycled only after both saves that need them, and must not be used
    // afterwards.
    result.plain.recycle()
    result.marked.recycle()
    return Triple(plainPath, markedPath, centersStr)
}
