/*
 * Makes a collage tile; the index is shifted by one, so 0 becomes 1.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.opencv.BatchCollage

internal suspend fun ClothCountViewModel.buildTile(bmp: Bitmap, index: Int): Bitmap =
    BatchCollage.buildTileBase(bmp, index + 1)
