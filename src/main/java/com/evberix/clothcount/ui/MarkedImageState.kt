/*
 * Holds the shared math behind the result image's gestures and drawing: mapping screen points to
 * image points under the fit scale, zoom and pan, limiting pan, sizing marker circles on screen,
 * and finding the marker under a touch. The functions take the Compose state holders themselves
 * and read their current values, so every call sees the latest zoom, pan and marker lists.
 * clearDraft resets the drag draft that the drawing code checks before it draws a marker from its
 * stored position.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import org.opencv.core.Point
import kotlin.math.hypot
import kotlin.math.min

// 结果图手势（handleMarkedImageGesture）读写的视图与编辑草稿状态，以及屏幕 ↔ 图像坐标换算。
// 图像按 scale 居中适配成 drawW×drawH，放在 (offsetX, offsetY)；zoom 以适配区中心缩放，再平移 pan。

/** 结束拖动草稿：没有正在编辑的标记。 */
internal fun clearDraft(
    editIndex: MutableIntState,
    editCenter: MutableState<Offset?>,
    editRadius: MutableFloatState,
    editIsResize: MutableState<Boolean>,
) {
    // An index of -1 with a null center means there is no draft. The drawing code treats a marker
    // as edited only when the index matches and the center is non-null.
    editIndex.intValue = -1
    editCenter.value = null
    editRadius.floatValue = 0f
    editIsResize.value = false
}

/** 缩放平移后图像左（上）边的屏幕坐标：适配区起点 [offset]、边长 [drawLen]，以其中心缩放 [zoom] 再平移 [pan]。 */
internal fun zoomedOrigin(offset: Float, drawLen: Float, zoom: Float, pan: Float): Float = offset + (drawLen - drawLen * zoom) / 2f + pan

/** 屏幕 x → 图像 x，夹在 [0, imgW]。 */
internal fun screenToImageX(scale: Float, offsetX: Float, drawW: Float, imgW: Float, zoom: MutableFloatState, panX: MutableFloatState, x: Float): Float {
    val z = zoom.floatValue
    val left = zoomedOrigin(offsetX, drawW, z, panX.floatValue)
    // This is the inverse of the drawing transform left + x·scale·zoom. Example: scale 0.5, zoom
    // 2, left 100 and touch x 300 give (300−100)/1 = 200 image px. A touch outside the image is
    // clamped to the image edge, not rejected.
    return ((x - left) / (scale * z)).coerceIn(0f, imgW)
}

/** 屏幕 y → 图像 y，夹在 [0, imgH]。 */
internal fun screenToImageY(scale: Float, offsetY: Float, drawH: Float, imgH: Float, zoom: MutableFloatState, panY: MutableFloatState, y: Float): Float {
    val z = zoom.floatValue
    val top = zoomedOrigin(offsetY, drawH, z, panY.floatValue)
    return ((y - top) / (scale * z)).coerceIn(0f, imgH)
}

/** 平移限制：放大后的图比画布大时，图边不离开画布边；不比画布大时保持居中。 */
internal fun clampPan(drawW: Float, drawH: Float, zoom: MutableFloatState, canvasSize: MutableState<IntSize>, panX: Float, panY: Float): Pair<Float, Float> {
    val z = zoom.floatValue
    // The limit is half of the amount by which the zoomed image overflows the canvas. For example,
    // drawW 360, zoom 2 and canvas width 360 give a limit of 180, so pan may range over ±180. When
    // the image fits, the limit is 0 and pan is forced to 0, which keeps the image centered.
    val limitX = ((drawW * z - canvasSize.value.width) / 2f).coerceAtLeast(0f)
    val limitY = ((drawH * z - canvasSize.value.height) / 2f).coerceAtLeast(0f)
    return panX.coerceIn(-limitX, limitX) to panY.coerceIn(-limitY, limitY)
}

/** 第 [index] 个标记在屏幕上的半径：与 ClothMarkerPainter 同样夹在 [minRadiusPx, 短边×maxRadiusRatio]（图像像素），再乘显示比例。 */
internal fun screenRadius(
    scale: Float, drawW: Float, drawH: Float, maxRadiusRatio: Float, minRadiusPx: Float,
    image: Bitmap?, zoom: MutableFloatState, currentRadii: State<List<Double>>, index: Int,
): Float {
    // Without a bitmap, the image size is recovered by dividing the drawn size by scale.
    val imgW = image?.width?.toFloat() ?: (drawW / scale)
    val imgH = image?.height?.toFloat() ?: (drawH / scale)
    // The upper bound never falls below minRadiusPx, so the clamp on the last line never has a
    // maximum below its minimum.
    val maxRadius = (min(imgW, imgH) * maxRadiusRatio).coerceAtLeast(minRadiusPx)
    // A missing radius, meaning an index past the end of the radii list, falls back to 3.5% of the
    // image width.
    val raw = currentRadii.value.getOrNull(index)?.toFloat() ?: (imgW * 0.035f)
    return raw.coerceAtMost(maxRadius).coerceAtLeast(minRadiusPx) * scale * zoom.floatValue
}

/** 命中测试：返回屏幕圆包含 [pos] 的标记中离得最近的下标，没有则 -1。 */
internal fun hitTest(
    scale: Float, offsetX: Float, drawW: Float, offsetY: Float, drawH: Float,
    zoom: MutableFloatState, panX: MutableFloatState, panY: MutableFloatState,
    currentCenters: State<List<Point>>, maxRadiusRatio: Float, minRadiusPx: Float,
    image: Bitmap?, currentRadii: State<List<Double>>, pos: Offset,
): Int {
    val z = zoom.floatValue
    val left = zoomedOrigin(offsetX, drawW, z, panX.floatValue)
    val top = zoomedOrigin(offsetY, drawH, z, panY.floatValue)
    var best = -1
    var bestDist = Float.MAX_VALUE
    currentCenters.value.forEachIndexed { i, c ->
        val d = hypot(pos.x - (left + c.x * scale * z).toFloat(), pos.y - (top + c.y * scale * z).toFloat())
        // A marker counts only if the touch lies inside its on-screen circle. Among overlapping
        // hits the nearest center wins, and because the comparison is strict, a tie keeps the
        // lower index.
        if (d <= screenRadius(scale, drawW, drawH, maxRadiusRatio, minRadiusPx, image, zoom, currentRadii, i) && d < bestDist) {
            best = i
            bestDist = d
        }
    }
    return best
}
