/*
 * Lays one or more roll photos, each already fitted into a 720-pixel square, into a row-major grid
 * under a header band, then redraws every photo's centers and radii in collage pixels. compose
 * tiles the bases, maps each photo's points with the same scale and centering that buildTileBase
 * uses, bakes the title and per-tile badges, and passes the result to ClothMarkerPainter for
 * markers and a footer. The tile-origin formula is repeated in several functions and must stay
 * identical, because countPerTile recovers each point's tile from its collage position alone.
 */
package com.evberix.clothcount.opencv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import org.opencv.core.Point

/**
 * 批量多卷识别：把 1~N 张布卷照片拼成一张大图。
 *
 * 拼图给每张照片 720×720 格子（白底缩放居中）+ 间距 + 顶部水印条；各张的质心与半径
 * 映射到拼图坐标后，交给 ClothMarkerPainter 统一标记。
 */
object BatchCollage {

    /**
     * Every size and offset below derives from these three values, so changing one moves the
     * canvas size, tile origins, mapped centers and per-tile counts together.
     */
    const val TILE = 720                    // 单格边长
    const val GAP = 16                      // 格子间隙
    const val HEADER = 130                  // 顶部水印条高

    /** 单格输入：只读视图。 */
    data class TileInput(
        val plain: Bitmap,             // 720×720，已白底缩放居中
        val centers: List<Point>,      // 该张原图坐标下的质心
        val radii: List<Double>,       // 与 centers 同序
        val srcW: Int,                 // 该张原图宽（算缩放映射用）
        val srcH: Int,
    )

    /**
     * plain is the tiled collage with no text; marked also has the title, badges, markers and
     * footer; centers and radii are in collage pixels, in input order.
     */
    data class CollageResult(
        val plain: Bitmap,
        val marked: Bitmap,
        val centers: List<Point>,      // 拼图坐标（重算 px 用）
        val radii: List<Double>,
    )

    /** 按张数决定列数。 */
    internal fun gridColumns(tileCount: Int): Int = when {
        /**
         * Example: 5 photos give 3 columns; 10 or more always give 4, and the row count then grows
         * without limit.
         */
        tileCount <= 1 -> 1
        tileCount <= 4 -> 2
        tileCount <= 9 -> 3
        else -> 4
    }

    /**
     * Ceiling division: 5 photos in 3 columns gives (5 + 2) / 3 = 2 rows; zero or negative counts
     * give 0.
     */
    internal fun gridRows(tileCount: Int): Int {
        if (tileCount <= 0) return 0
        val c = gridColumns(tileCount)
        return (tileCount + c - 1) / c
    }

    internal fun canvasWidth(tileCount: Int): Int {
        val c = gridColumns(tileCount)
        // A gap sits on both outer edges and between columns: 2 columns give 2 × 720 + 3 × 16 =
        // 1488.
        return c * TILE + (c + 1) * GAP
    }

    internal fun canvasHeight(tileCount: Int): Int {
        val r = gridRows(tileCount)
        // Example: 2 rows give 1440 + 130 + 48 = 1618.
        return r * TILE + HEADER + (r + 1) * GAP
    }

    /** 把单张照片铺进 720×720 格子，白底、等比缩放、居中。 */
    internal fun buildTileBase(src: Bitmap, index: Int): Bitmap {
        val tile = Bitmap.createBitmap(TILE, TILE, Bitmap.Config.ARGB_8888)
        val c = Canvas(tile)
        c.drawColor(Color.WHITE)
        // The longer side fills 720 and coerceAtLeast(1) keeps the divisor nonzero; a 1440×960
        // source scales by 0.5 to 720×480 with top = 120.
        val scale = TILE.toFloat() / src.width.coerceAtLeast(src.height).coerceAtLeast(1)
        val w = src.width * scale
        val h = src.height * scale
        val left = (TILE - w) / 2f
        val top = (TILE - h) / 2f
        c.drawBitmap(src, null, RectF(left, top, left + w, top + h), null)
        return tile
    }

    /** 把质心从原图 px → 拼图坐标 px（等比缩放 + 居中留白 + 格子偏移）。 */
    internal fun mapCentersToCollage(
        index: Int,
        tileCount: Int,
        centers: List<Point>,
        radii: List<Double>,
        srcW: Int,
        srcH: Int,
    ): Pair<List<Point>, List<Double>> {
        val cols = gridColumns(tileCount)
        val rx = index % cols
        val ry = index / cols
        // Same tile origin as in compose and bakeBatchText.
        val baseX = (GAP + rx * (TILE + GAP)).toFloat()
        val baseY = (HEADER + GAP + ry * (TILE + GAP)).toFloat()
        // 单缩放等比：srcX * s + padX，再加 baseX。
        val scale = TILE.toFloat() / srcW.coerceAtLeast(srcH).coerceAtLeast(1)
        // Repeats buildTileBase's centering. Example: tile 0 of a 1440×960 source maps center
        // (720, 480) to (16 + 0 + 360, 146 + 120 + 240) = (376, 506).
        val padX = (TILE - srcW * scale) / 2f
        val padY = (TILE - srcH * scale) / 2f

        val mapped = ArrayList<Point>(centers.size)
        val mappedR = ArrayList<Double>(radii.size)
        for (i in centers.indices) {
            val s = centers[i]
            mapped += Point(
                baseX + padX + s.x * scale,
                baseY + padY + s.y * scale,
            )
            // Radii pair with centers by index; a missing radius becomes 0 and extra radii are
            // ignored.
            mappedR += (radii.getOrNull(i) ?: 0.0) * scale
        }
        return mapped to mappedR
    }

    /**
     * 把多张单卷照片拼成一张大图（顺序：第 1 张在最左上，从左到右、从上到下）。
     */
    internal fun compose(inputs: List<TileInput>, timestampMillis: Long): CollageResult {
        // An empty list throws IllegalArgumentException.
        require(inputs.isNotEmpty()) { "拼图至少需要一张图" }
        val n = inputs.size
        val cw = canvasWidth(n)
        val ch = canvasHeight(n)
        val collage = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(collage)
        canvas.drawColor(Color.WHITE)

        // 1) 铺格子底图
        val cols = gridColumns(n)
        inputs.forEachIndexed { idx, input ->
            val rx = idx % cols
            val ry = idx / cols
            val baseX = (GAP + rx * (TILE + GAP)).toFloat()
            val baseY = (HEADER + GAP + ry * (TILE + GAP)).toFloat()
            // plain is drawn unscaled at the tile origin, so it is expected to be TILE square.
            canvas.drawBitmap(input.plain, baseX, baseY, null)
        }

        // 2) 映射质心 + 标记
        val allCenters = ArrayList<Point>()
        val allRadii = ArrayList<Double>()
        inputs.forEachIndexed { idx, input ->
            val (mc, mr) = mapCentersToCollage(idx, n, input.centers, input.radii, input.srcW, input.srcH)
            allCenters += mc
            allRadii += mr
        }
        val labeled = bakeBatchText(collage, allCenters, n)
        val marked = ClothMarkerPainter.drawMarkers(labeled, allCenters, allRadii)

        // 3) 底部水印条
        val final = ClothMarkerPainter.drawFooter(
            marked, allCenters.size, timestampMillis,
            memo = "$n 张合并",
        )

        // plain is the bare tiled collage, because bakeBatchText draws on a copy.
        return CollageResult(
            plain = collage,
            marked = final,
            centers = allCenters,
            radii = allRadii,
        )
    }

    /** 在顶部居中画总卷数 + 每张子图角标 "第 i 张 · N 卷"。 */
    internal fun bakeBatchText(base: Bitmap, centers: List<Point>, n: Int): Bitmap {
        require(n >= 1) { "批量张数至少为 1" }
        // A mutable copy leaves base untouched.
        val result = base.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(result)
        val cw = result.width.toFloat()

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.parseColor("#FF212121")
            textSize = 56f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        // The title baseline sits at 62% of the header height, about 80.6 px.
        c.drawText("批量识别 · 共 ${centers.size} 卷（${n} 张）", cw / 2, HEADER * 0.62f, titlePaint)

        // 子图角标
        val perTile = countPerTile(centers, n)
        val cols = gridColumns(n)
        for (idx in 0 until n) {
            val rx = idx % cols
            val ry = idx / cols
            val baseX = (GAP + rx * (TILE + GAP)).toFloat()
            val baseY = (HEADER + GAP + ry * (TILE + GAP)).toFloat()
            drawBadge(c, "第 ${idx + 1} 张 · ${perTile[idx]} 卷", baseX, baseY)
        }
        return result
    }

    /** 按拼图坐标把质心归到所在格子，统计每张的卷数。 */
    internal fun countPerTile(centers: List<Point>, n: Int): IntArray {
        val cols = gridColumns(n)
        val out = IntArray(n)
        centers.forEach { c ->
            val rx = ((c.x - GAP) / (TILE + GAP)).toInt()
            val ry = ((c.y - HEADER - GAP) / (TILE + GAP)).toInt()
            // This drops points beyond the last column; the index check drops empty slots in the
            // last row and rows outside the grid.
            if (rx in 0..cols - 1) {
                val idx = ry * cols + rx
                if (idx in 0 until n) out[idx]++
            }
        }
        return out
    }

    /**
     * Draws a translucent dark rounded box inset 16 px from the tile corner. The box is text width
     * + 36 wide and a fixed 34 + 20 = 74 high, since the height uses the text size rather than
     * measured bounds.
     */
    private fun drawBadge(c: Canvas, text: String, tileLeft: Float, tileTop: Float) {
        val pad = 16f
        val padH = 18f
        val padV = 10f
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.WHITE
            textSize = 34f
            typeface = Typeface.DEFAULT_BOLD
        }
        val tw = textPaint.measureText(text)
        val th = 34f
        val bx = tileLeft + pad
        val by = tileTop + pad
        val bottom = by + th + padV * 2
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B3000000") }
        c.drawRoundRect(
            RectF(bx, by, bx + tw + padH * 2, bottom),
            10f, 10f, bgPaint,
        )
        // The baseline is 6 px above the bottom inner padding.
        c.drawText(text, bx + padH, bottom - padV - 6f, textPaint)
    }
}
