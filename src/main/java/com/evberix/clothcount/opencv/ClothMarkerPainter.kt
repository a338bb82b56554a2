/*
 * Draws counting results onto a photo. drawMarkers works on a copy of the input and paints a
 * translucent filled circle with a 1-based number at each center, using fitTextSize to size each
 * number. drawFooter puts the image on a new, taller bitmap and fills the added bottom bar with
 * the count, an optional memo, the formatted time and a fixed label. generateResultImage runs
 * these two steps in that order, so the bar sits under an already marked copy and neither step
 * draws on the caller's bitmap.
 */
package com.evberix.clothcount.opencv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.opencv.core.Point

/**
 * 在原图上绘制计数结果标记和信息底栏
 */
object ClothMarkerPainter {
    
    // 标注圆点半径限制
    internal const val MAX_RADIUS_RATIO = 0.30f  // 不超过短边的30%
    /**
     * Also the floor for maxRadius, so on a very small image the cap and the floor meet at 18 px.
     */
    internal const val MIN_RADIUS_PX = 18f       // 最小 18 像素
    /**
     * Applied to both width and height in fitTextSize, so the number fits a square of 62% of the
     * circle's diameter.
     */
    private const val TEXT_FIT_RATIO = 0.62f     // 圆内可用直径比例，留出描边和抗锯齿余量
    
    /**
     * 在图像上绘制圆形标记和编号
     * @param bitmap 原图
     * @param centers 匹配圆心列表
     * @param radii 半径列表（与 centers 一一对应，缺少时按图宽的 3.5% 计算）
     * @return 绘制后的图像
     */
    fun drawMarkers(
        bitmap: Bitmap,
        centers: List<Point>,
        radii: List<Double>
    ): Bitmap {
        // A mutable ARGB_8888 copy is needed because Canvas can only draw into a mutable bitmap,
        // and it leaves the input untouched.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        
        // 最大允许半径 = 短边的 30%（至少 18px）
        val maxRadius = (bitmap.width.coerceAtMost(bitmap.height) * MAX_RADIUS_RATIO)
            .coerceAtLeast(MIN_RADIUS_PX)
        
        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#509C27B0") // purple with 31% alpha
            style = Paint.Style.FILL
        }
        
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        
        // Drawn first as an outline behind the white fill; its stroke width is reset for every
        // marker to 10% of that marker's text size.
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.parseColor("#FF1B5E20")
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE  // 描边
        }
        
        // One Rect is reused for every marker; fitTextSize and getTextBounds overwrite it each
        // time.
        val bounds = Rect()
        centers.forEachIndexed { index, center ->
            val cx = center.x.toFloat()
            val cy = center.y.toFloat()
            // 半径：用检测半径但不超过 maxRadius
            val rawRadius = if (index < radii.size) radii[index].toFloat() else bitmap.width * 0.035f
            // Because maxRadius is itself at least 18, the result always lies in [18, maxRadius];
            // with a 1000×800 image the cap is 240 px.
            val radiusPx = rawRadius.coerceAtMost(maxRadius).coerceAtLeast(MIN_RADIUS_PX)
            
            canvas.drawCircle(cx, cy, radiusPx, circlePaint)
            
            // Numbers follow list order and start at 1.
            val number = (index + 1).toString()
            val textSize = fitTextSize(textPaint, shadowPaint, number, radiusPx, bounds)
            
            textPaint.textSize = textSize
            shadowPaint.textSize = textSize
            shadowPaint.strokeWidth = textSize * 0.10f
            // Measured again at the final size, because the vertical centering below depends on
            // the bounds at that size.
            textPaint.getTextBounds(number, 0, number.length, bounds)
            
            // The bounds are relative to the baseline, so their center is negative; a box from -30
            // to 0 gives center -15 and baseline cy+15, which puts the glyphs' center on cy.
            val baseline = cy - bounds.exactCenterY()
            // The outline goes first so the fill covers its inner half.
            canvas.drawText(number, cx, baseline, shadowPaint)
            canvas.drawText(number, cx, baseline, textPaint)
        }
        
        return result
    }
    
    /**
     * Measures the text at textSize = radius and scales linearly from there: radius 40 gives a
     * 49.6 px limit, and if "12" measures 44×29, widthScale ≈ 1.127 wins and the size is
     * 40·1.127·0.95 ≈ 42.8. It leaves textPaint at size radius; the caller sets the final size.
     */
    private fun fitTextSize(
        textPaint: Paint,
        strokePaint: Paint,
        text: String,
        radius: Float,
        reuseBounds: Rect
    ): Float {
        val maxWidth = radius * 2f * TEXT_FIT_RATIO
        val maxHeight = radius * 2f * TEXT_FIT_RATIO
        textPaint.textSize = radius
        textPaint.getTextBounds(text, 0, text.length, reuseBounds)
        
        // The 1 px floor avoids dividing by zero when the bounds are empty.
        val widthScale = maxWidth / reuseBounds.width().toFloat().coerceAtLeast(1f)
        val heightScale = maxHeight / reuseBounds.height().toFloat().coerceAtLeast(1f)
        val fittedSize = radius * minOf(widthScale, heightScale) * 0.95f
        // Keeps very small circles from producing unreadable text.
        val size = fittedSize.coerceAtLeast(8f)
        strokePaint.textSize = size
        return size
    }
    
    /**
     * 在图像底部绘制信息底栏（卷数 + 日期）
     * @param bitmap 原图
     * @param count 卷数
     * @param timestamp 时间戳
     * @return 带底栏的新图像
     */
    fun drawFooter(bitmap: Bitmap, count: Int, timestamp: Long, memo: String = ""): Bitmap {
        // 16% of the height, clamped: 1000 px tall gives 160, 500 gives 140, 3000 gives 280.
        val barHeight = (bitmap.height * 0.16f).toInt().coerceIn(140, 280)
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height + barHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        
        val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        canvas.drawRect(0f, bitmap.height.toFloat(), bitmap.width.toFloat(), result.height.toFloat(), barPaint)
        
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF00C853")
        }
        // A 12 px accent strip along the bar's left edge.
        canvas.drawRect(0f, bitmap.height.toFloat(), 12f, result.height.toFloat(), accentPaint)
        
        val countPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.BLACK
            textSize = barHeight * 0.42f
            typeface = Typeface.DEFAULT_BOLD
        }
        // The count sits left-aligned at x=40 with its baseline 48% down the bar.
        canvas.drawText("${count}卷", 40f, bitmap.height + barHeight * 0.48f, countPaint)
        
        val memoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.parseColor("#FF444444")
            textSize = barHeight * 0.18f
        }
        // A blank memo becomes an empty string, so nothing is drawn on that line.
        val memoText = if (memo.isBlank()) "" else "备注：$memo"
        // Clipped to 92% of the image width.
        val clippedMemo = ellipsizeText(memoPaint, memoText, bitmap.width * 0.92f)
        canvas.drawText(clippedMemo, 40f, bitmap.height + barHeight * 0.75f, memoPaint)
        
        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.parseColor("#FF666666")
            textSize = barHeight * 0.18f
            textAlign = Paint.Align.RIGHT
        }
        // Right-aligned 40 px from the right edge, on the memo's baseline.
        canvas.drawText(formatDate(timestamp), bitmap.width - 40f, bitmap.height + barHeight * 0.75f, datePaint)
        
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.parseColor("#FF0EA5E9")
            textSize = barHeight * 0.24f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.RIGHT
        }
        // The label shares the count's baseline, right-aligned.
        canvas.drawText("布卷计数", bitmap.width - 40f, bitmap.height + barHeight * 0.48f, brandPaint)
        
        return result
    }
    
    /**
     * 生成完整结果图（圆点 + 底栏）
     */
    fun generateResultImage(
        bitmap: Bitmap,
        centers: List<Point>,
        radii: List<Double>,
        count: Int,
        timestamp: Long,
        memo: String = ""
    ): Bitmap {
        val marked = drawMarkers(bitmap, centers, radii)
        return drawFooter(marked, count, timestamp, memo)
    }

    /**
     * Drops one character at a time from the end until the prefix plus "..." fits; it stops at one
     * character, so the result can still be wider than maxWidth.
     */
    private fun ellipsizeText(paint: Paint, text: String, maxWidth: Float): String {
        if (text.isEmpty() || paint.measureText(text) <= maxWidth) return text
        var end = text.length
        while (end > 1 && paint.measureText(text.substring(0, end) + "...") > maxWidth) {
            end--
        }
        return text.substring(0, end) + "..."
    }
    
    /**
     * A new formatter for each call, using the default locale and time zone, with minute
     * precision.
     */
    private fun formatDate(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
