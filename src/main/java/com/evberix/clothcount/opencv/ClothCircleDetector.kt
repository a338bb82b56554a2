/*
 * Finds round cloth items in a photo with OpenCV and returns their centers and radii in reading
 * order, in the input bitmap's pixel coordinates. detectClothCircles resizes and converts the
 * input through prepareBitmap, then equalizes and blurs it and runs a Hough circle transform. Each
 * candidate is scored by its mean gradient around the rim, then thinned by greedy overlap
 * suppression, enclosure by much larger circles (using overlapArea) and a local edge-score prune,
 * with fallbacks. sortIntoRows orders the survivors before they are scaled back up. Any failure,
 * including the native library not loading, yields an empty result.
 */
package com.evberix.clothcount.opencv

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object ClothCircleDetector {

    /**
     * centers and radii are parallel lists, and count always equals their size.
     */
    data class DetectionResult(
        val centers: List<Point>,
        val radii: List<Double>,
        val count: Int
    )

    private data class PreparedBitmap(
        val bitmap: Bitmap,
        val scale: Float
    )

    @Volatile
    private var openCvLoaded = false

    private const val MAX_IMAGE_DIMENSION = 1600
    private const val MAX_CIRCLES = 800

    /**
     * Catches Throwable because a failed native load raises UnsatisfiedLinkError, which is an
     * Error rather than an Exception; callers treat false as "no circles".
     */
    private fun ensureLoaded(): Boolean {
        if (openCvLoaded) return true
        return try {
            System.loadLibrary("opencv_java4")
            openCvLoaded = true
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun detectClothCircles(bitmap: Bitmap): DetectionResult {
        if (bitmap.width <= 0 || bitmap.height <= 0) {
            return DetectionResult(emptyList(), emptyList(), 0)
        }

        if (!ensureLoaded()) {
            return DetectionResult(emptyList(), emptyList(), 0)
        }

        val prepared = prepareBitmap(bitmap)
        // scale is the downscale factor (at most 1), so its inverse maps points back up. A 3200 px
        // long side gives scale 0.5 and toOriginal 2.
        val toOriginal = 1f / prepared.scale
        // All Mats are created before the try so the finally block can release every one of them,
        // however early the processing stops.
        val src = Mat()
        val gray = Mat()
        val equalized = Mat()
        val blurred = Mat()
        val circles = Mat()
        val gx = Mat()
        val gy = Mat()
        val grad = Mat()

        try {
            Utils.bitmapToMat(prepared.bitmap, src)
            Imgproc.cvtColor(src, gray, Imgproc.COLOR_RGBA2GRAY)
            // CLAHE with clip limit 2.0 on 8x8 tiles evens out local contrast, so cloth edges in
            // shadow still reach the Hough edge threshold.
            Imgproc.createCLAHE(2.0, Size(8.0, 8.0)).apply(gray, equalized)
            Imgproc.GaussianBlur(equalized, blurred, Size(5.0, 5.0), 1.5, 1.5)

            // Radius and spacing limits scale with the short side. For a 1200 px short side, minR
            // is 24, maxR is 336 and minDist is 30.
            val shortSide = kotlin.math.min(prepared.bitmap.width, prepared.bitmap.height).toDouble()
            val minR = (shortSide * 0.02).toInt()
            val maxR = (shortSide * 0.28).toInt()
            val minDist = shortSide * 0.025

            // dp 1.0 keeps the accumulator at image resolution, 100 is the upper Canny threshold
            // and 16 is a low accumulator threshold. Many weak candidates get through and are
            // filtered below. The output is a 1xN Mat of (x, y, r) triples.
            Imgproc.HoughCircles(
                blurred, circles,
                Imgproc.HOUGH_GRADIENT,
                1.0,
                minDist,
                100.0,
                16.0,
                minR,
                maxR
            )

            if (circles.empty()) return DetectionResult(emptyList(), emptyList(), 0)

            val count = circles.cols().coerceAtMost(MAX_CIRCLES)
            val cx: DoubleArray
            val cy: DoubleArray
            val rad: DoubleArray
            val validCount: Int
            // Arrays are sized to count but filled only up to valid; every later loop stays below
            // validCount, so unfilled tail slots are never read.
            run {
                val cxL = DoubleArray(count)
                val cyL = DoubleArray(count)
                val rL = DoubleArray(count)
                var valid = 0
                for (i in 0 until count) {
                    val data = circles.get(0, i) ?: continue
                    if (data.size < 3) continue
                    cxL[valid] = data[0]
                    cyL[valid] = data[1]
                    rL[valid] = data[2]
                    valid++
                }
                if (valid == 0) return DetectionResult(emptyList(), emptyList(), 0)
                cx = cxL
                cy = cyL
                rad = rL
                validCount = valid
            }

            // Gradients come from the plain grayscale image, not the equalized or blurred one, so
            // rim scores reflect the original contrast.
            Imgproc.Sobel(gray, gx, CvType.CV_32F, 1, 0, 3)
            Imgproc.Sobel(gray, gy, CvType.CV_32F, 0, 1, 3)
            Core.magnitude(gx, gy, grad)

            val width = gray.cols()
            val height = gray.rows()

            // 边缘分：沿圆周每10度采样一次梯度幅值，取平均
            val edgeScore = DoubleArray(validCount)
            // Up to 36 rim points per circle. Points outside the image are skipped, and a circle
            // with no usable sample keeps a score of 0.0.
            for (i in 0 until validCount) {
                var sum = 0.0
                var samples = 0
                var deg = 0
                while (deg < 360) {
                    val angle = Math.toRadians(deg.toDouble())
                    val x = (cx[i] + rad[i] * cos(angle)).toInt()
                    val y = (cy[i] + rad[i] * sin(angle)).toInt()
                    if (x in 0 until width && y in 0 until height) {
                        val v = grad.get(y, x)
                        if (v != null && v.isNotEmpty()) {
                            sum += v[0]
                            samples++
                        }
                    }
                    deg += 10
                }
                if (samples > 0) edgeScore[i] = sum / samples
            }

            // 按边缘分从高到低排序，高的优先保留
            val order = (0 until validCount).sortedByDescending { edgeScore[it] }

            // 贪心 NMS：容错重叠剔除
            val selected = ArrayList<Int>()
            // Candidates are visited best score first and compared only with circles already kept,
            // so a weaker circle never removes a stronger one.
            for (idx in order) {
                val cxi = cx[idx]; val cyi = cy[idx]; val ri = rad[idx]
                var reject = false
                for (sid in selected) {
                    val cxj = cx[sid]; val cyj = cy[sid]; val rj = rad[sid]
                    val dist = hypot(cxi - cxj, cyi - cyj)
                    // 小布料中心落在已选大布料内部 - 剔除小布料
                    if (dist < rj && ri < rj * 0.85) { reject = true; break }
                    // 大布料覆盖小布料中心 - 大的优先
                    if (rj > ri * 2 && dist < rj * 1.15) { reject = true; break }
                    // 严重重叠：中心距过近
                    val minR = kotlin.math.min(ri, rj)
                    // For example, two radius-20 circles 25 px apart are rejected, because 25 <
                    // 0.7 * 40 = 28.
                    if (dist < minR * 0.6 || dist < (rj + ri) * 0.7) { reject = true; break }
                }
                if (!reject) { selected.add(idx) }
            }

            if (selected.isEmpty()) return DetectionResult(emptyList(), emptyList(), 0)

            // 大圆包裹小圆：去掉与明显更大的圆重叠过多的布料
            // 条件：大圆半径超过小圆1.5倍，且两圆重叠面积超过小圆面积的45%
            val afterEnclose = ArrayList<Int>()
            // Each circle is checked against the full selected list, not the shrinking result, so
            // the outcome does not depend on visiting order. For example, a radius-10 circle
            // centered inside a radius-20 one overlaps by 314 > 0.45 * 314 and is dropped.
            for (si in selected) {
                val cxi = cx[si]; val cyi = cy[si]; val ri = rad[si]
                var skip = false
                for (bi in selected) {
                    if (si == bi) continue
                    val cxb = cx[bi]; val cyb = cy[bi]; val rb = rad[bi]
                    if (rb <= ri * 1.5) continue // 大圆至少要比小圆大1.5倍
                    val dist = hypot(cxi - cxb, cyi - cyb)
                    if (overlapArea(ri, rb, dist) > 0.45 * Math.PI * ri * ri) { skip = true; break }
                }
                if (!skip) afterEnclose.add(si)
            }

            // 兜底：如果包覆裁剪后几乎没圆了，回退
            val afterClip = if (afterEnclose.size >= 2) afterEnclose else selected

            // 二次筛选：去除在其他圆边缘梯度密度明显低的圆
            val pruned = ArrayList<Int>()
            // A neighbor counts if its center is within 1.5 times the summed radii. A circle is
            // kept if its score is at least 35% of the best score among itself and its neighbors.
            // A score of 20 next to a score of 70 is dropped, since 20 < 24.5.
            for (si in afterClip) {
                val cxi = cx[si]; val cyi = cy[si]; val ri = rad[si]
                var localMax = edgeScore[si]
                for (bi in afterClip) {
                    if (si == bi) continue
                    val dist = hypot(cxi - cx[bi], cyi - cy[bi])
                    if (dist < (rad[bi] + ri) * 1.5) localMax = maxOf(localMax, edgeScore[bi])
                }
                if (edgeScore[si] >= localMax * 0.35) pruned.add(si)
            }
            // 兜底：pruned太少时回退
            val final = if (pruned.size >= 2) pruned else afterClip

            val detectedCenters = final.map { Point(cx[it], cy[it]) }
            val detectedRadii = final.map { rad[it] }
            // Rows are sorted in the working coordinates; uniform scaling afterwards leaves the
            // order unchanged.
            val (sortedCenters, sortedRadii) = sortIntoRows(detectedCenters, detectedRadii)

            val resultCenters = sortedCenters.map {
                Point(it.x * toOriginal, it.y * toOriginal)
            }
            val resultRadii = sortedRadii.map { it * toOriginal }

            return DetectionResult(resultCenters, resultRadii, resultCenters.size)
        } catch (e: Exception) {
            e.printStackTrace()
            return DetectionResult(emptyList(), emptyList(), 0)
        } finally {
            src.release()
            gray.release()
            equalized.release()
            blurred.release()
            circles.release()
            gx.release()
            gy.release()
            grad.release()
            // Only a bitmap that prepareBitmap created is recycled; the caller's bitmap is never
            // recycled here.
            if (prepared.bitmap !== bitmap) {
                prepared.bitmap.recycle()
            }
        }
    }

    /**
     * radii must be index-aligned with centers. For an even count the upper middle diameter is
     * used: [40, 50, 60, 70] gives 60 and a tolerance of 45.
     */
    fun sortIntoRows(centers: List<Point>, radii: List<Double>): Pair<List<Point>, List<Double>> {
        if (centers.isEmpty()) return Pair(emptyList(), emptyList())
        val diameters = radii.map { it * 2 }.sorted()
        val medianSize = diameters[diameters.size / 2]
        // 行容差：中位直径的75%
        val rowTolerance = medianSize * 0.75

        val indices = centers.indices.sortedBy { centers[it].y }
        val rows = mutableListOf<MutableList<Int>>()
        val rowYCenters = mutableListOf<Double>()

        // Points are taken top to bottom and join the first row whose running mean y is within
        // tolerance. The mean is recomputed after each join, so a row's center can drift down as
        // it grows.
        for (idx in indices) {
            var merged = false
            for (r in rows.indices) {
                if (kotlin.math.abs(centers[idx].y - rowYCenters[r]) < rowTolerance) {
                    rows[r].add(idx)
                    rowYCenters[r] = rows[r].map { centers[it].y }.average()
                    merged = true
                    break
                }
            }
            if (!merged) {
                rows.add(mutableListOf(idx))
                rowYCenters.add(centers[idx].y)
            }
        }

        // 每行内从左到右排
        val flat = rows.flatMap { row -> row.sortedBy { centers[it].x } }
        return Pair(flat.map { centers[it] }, flat.map { radii[it] })
    }

    /**
     * Area of the lens where two circles intersect: 0 when they are apart, the full small circle
     * when one contains the other. The clamp on d avoids division by zero, and coerceIn keeps acos
     * inputs in range despite rounding. For r1 = r2 = 1 and d = 1 the result is about 1.228.
     */
    private fun overlapArea(r1: Double, r2: Double, d: Double): Double {
        if (d >= r1 + r2) return 0.0
        val big = maxOf(r1, r2)
        val small = minOf(r1, r2)
        // 小圆完全在大圆内部：面积=小圆面积
        if (d <= big - small) return Math.PI * small * small
        val dd = d.coerceAtLeast(1e-6)
        val part1 = small * small * kotlin.math.acos(
            ((dd * dd + small * small - big * big) / (2.0 * dd * small)).coerceIn(-1.0, 1.0)
        )
        val part2 = big * big * kotlin.math.acos(
            ((dd * dd + big * big - small * small) / (2.0 * dd * big)).coerceIn(-1.0, 1.0)
        )
        val part3 = 0.5 * kotlin.math.sqrt(
            ((-dd + small + big) * (dd + small - big) * (dd - small + big) * (dd + small + big)).coerceAtLeast(0.0)
        )
        return part1 + part2 - part3
    }

    /**
     * The input is returned unchanged with scale 1 when its long side is at most 1600 and it is
     * already ARGB_8888, the RGBA layout the later RGBA-to-gray conversion expects. A 4000x3000
     * input gets scale 0.4 and becomes 1600x1200.
     */
    private fun prepareBitmap(bitmap: Bitmap): PreparedBitmap {
        val largestSide = maxOf(bitmap.width, bitmap.height)
        if (largestSide <= MAX_IMAGE_DIMENSION && bitmap.config == Bitmap.Config.ARGB_8888) {
            return PreparedBitmap(bitmap, 1f)
        }

        val scale = if (largestSide > MAX_IMAGE_DIMENSION) {
            MAX_IMAGE_DIMENSION.toFloat() / largestSide.toFloat()
        } else {
            1f
        }
        val targetWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        } else {
            bitmap
        }
        val prepared = if (scaled.config == Bitmap.Config.ARGB_8888) {
            scaled
        } else {
            // If the copy fails, the bitmap keeps its original config.
            scaled.copy(Bitmap.Config.ARGB_8888, false) ?: scaled
        }
        return PreparedBitmap(prepared, scale)
    }

}
