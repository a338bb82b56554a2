/*
 * Decodes a record's image on the IO dispatcher into a thumbnail at most 200 px wide. It returns
 * null when decoding yields no bitmap or throws.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.evberix.clothcount.data.ClothRecord
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ClothRecord.recordItemThumbnail(): Bitmap? = withContext(Dispatchers.IO) {
    try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(imagePath, opts)
        val w = opts.outWidth
        val h = opts.outHeight
        // Halve the decode size until the longer side fits within 400 px
        var sample = 1
        // For example, with 1000x600: 1000/1 gives 1000, 1000/2 gives 500, 1000/4 gives 250, so
        // sample ends at 4.
        while (max(w, h) / sample > 400) {
            sample *= 2
        }
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeFile(imagePath, decode)
        // A bitmap wider than 200 px is scaled to 200 px wide, keeping its aspect ratio, so
        // 250x150 becomes 200x120.
        if (bitmap != null && bitmap.width > 200) {
            val scale = 200f / bitmap.width
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt(),
                true,
            )
        } else {
            bitmap
        }
    } catch (_: Exception) {
        null
    }
}
