// Stand-in for org.opencv.android.Utils, which ships only in OpenCV's Android build. The desktop
// Java binding (org.openpnp:opencv) does the real work; this file holds just the member the app
// calls.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /** Copies an ARGB_8888 bitmap into [mat] as CV_8UC4 in RGBA order. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        // Gives unpremultiplied colors; OpenCV's Android version copies premultiplied pixels.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val rgba = ByteArray(w * h * 4)
        for (i in pixels.indices) {
            val p = pixels[i]
            rgba[i * 4] = (p shr 16).toByte()
            rgba[i * 4 + 1] = (p shr 8).toByte()
            rgba[i * 4 + 2] = p.toByte()
            rgba[i * 4 + 3] = (p ushr 24).toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }
}
