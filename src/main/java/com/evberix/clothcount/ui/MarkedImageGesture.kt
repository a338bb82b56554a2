/*
 * Turns one pointer gesture on the marked result image, from first press to the last finger
 * lifting, into view changes and marker edits. Each pointer event updates a map of pressed fingers
 * and their centroid. Two or more fingers zoom and pan through the shared zoom and pan states. A
 * single finger in Move mode builds a draft in editIndex, editCenter, editRadius and editIsResize.
 * The draft is sent through onUpdateMarker after release and then cleared. A release with no
 * movement in Add or Remove mode calls onAddMarker or onMarkerTap.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.unit.IntSize
import org.opencv.core.Point
import kotlin.math.hypot

/**
 * 结果图的统一手势处理：从首次按下持续到所有手指抬起。
 *
 * - 双指：捏合缩放（以双指中心为焦点）并平移视图，整段双指操作逐事件消费。
 * - 单指 Move：拖动命中标记的中心，或按在外圈时调整其半径；抬起时回传更新。
 * - 单指 None：移动后平移视图。
 * - 单指 Add / Remove：未移动的点击分别添加标记或点击命中标记。
 */
suspend fun AwaitPointerEventScope.handleMarkedImageGesture(
    // ─── 几何/渲染缓存（屏幕坐标 ↔ 图像坐标换算、命中测试所需） ───
    scale: Float,
    offsetX: Float,
    drawW: Float,
    offsetY: Float,
    drawH: Float,
    editMode: EditMode,
    maxRadiusRatio: Float,
    minRadiusPx: Float,
    onAddMarker: (Float, Float) -> Unit,
    onMarkerTap: (Int) -> Unit,
    onUpdateMarker: (Int, Float, Float, Float) -> Unit,
    // ─── 编辑草稿 / 渲染缩放状态 ───
    editIndex: MutableIntState,
    editCenter: MutableState<Offset?>,
    editRadius: MutableFloatState,
    editIsResize: MutableState<Boolean>,
    zoom: MutableFloatState,
    panX: MutableFloatState,
    panY: MutableFloatState,
    // ─── 画布与标记数据 ───
    canvasSize: MutableState<IntSize>,
    currentCenters: State<List<Point>>,
    image: Bitmap?,
    currentRadii: State<List<Double>>,
    imgW: Float,
    imgH: Float
) {
    // 本轮手势状态（从按下到全部抬起）
    val down = awaitFirstDown()
    // Consuming the press marks it as handled for other pointer-input handlers that check
    // consumption.
    down.consume()
    // Insertion order keeps ps[0] and ps[1] as the two oldest fingers still pressed.
    val active = LinkedHashMap<PointerId, Offset>()
    active[down.id] = down.position
    val downPos = down.position
    var lastPos = down.position
    // moved and pinching only ever turn true, so a single slip past the slop or one pinch shapes
    // the rest of the gesture; lastSpan 0 means no earlier two-finger span exists.
    var moved = false
    var draftActive = false
    var pinching = false
    var lastSpan = 0f

    while (true) {
        val ev = awaitPointerEvent()
        ev.changes.forEach { c -> if (c.pressed) active[c.id] = c.position else active.remove(c.id) }
        // When every finger has lifted, the centroid stays at the last pressed position, so the
        // tap logic below uses where the finger was, not a release point.
        val centroid = if (active.isEmpty()) lastPos else {
            val ps = active.values.toList()
            if (ps.size == 1) ps[0] else Offset(ps.map { it.x }.average().toFloat(), ps.map { it.y }.average().toFloat())
        }

        if (active.isNotEmpty()) {
            // The slop is 8 px, so a drift of (6, 6) gives about 8.49 and counts as movement; a
            // second finger counts at once.
            if (!moved && (active.size >= 2 || hypot(centroid.x - downPos.x, centroid.y - downPos.y) > 8f)) moved = true

            if (active.size >= 2) {
                // A pinch drops a half-made edit, so no onUpdateMarker call follows for it.
                if (draftActive) { clearDraft(editIndex, editCenter, editRadius, editIsResize); draftActive = false }
                val ps = active.values.toList()
                val p0 = ps[0]
                val p1 = ps[1]
                val span = hypot(p0.x - p1.x, p0.y - p1.y)
                // The first two-finger event only records the span; each later event scales zoom
                // by at most 0.5x to 3x, and the total stays within 1 to 8.
                if (lastSpan > 0f && span > 0f) {
                    val f = (span / lastSpan).coerceIn(0.5f, 3f)
                    // 对焦双指 centroid：先反算它当前在图像单位坐标系下对应的位置，再按新 zoom
                    // 反推 pan，使该图像点在屏幕上保持不动。
                    val oldZoom = zoom.floatValue
                    val newZoom = (oldZoom * f).coerceIn(1f, 8f)
                    if (newZoom != oldZoom) {
                        val left = zoomedOrigin(offsetX, drawW, oldZoom, panX.floatValue)
                        val top = zoomedOrigin(offsetY, drawH, oldZoom, panY.floatValue)
                        val baseScale = scale * oldZoom
                        val ix = (centroid.x - left) / baseScale
                        val iy = (centroid.y - top) / baseScale
                        // The pan is solved so the same image point lands back under the centroid,
                        // e.g. offsetX 0, drawW 100, scale 1, ix 75 and newZoom 2 give newPanX =
                        // 75 + 50 - 150 = -25.
                        val newPanX = centroid.x - (offsetX + (drawW - drawW * newZoom) / 2f) - ix * scale * newZoom
                        val newPanY = centroid.y - (offsetY + (drawH - drawH * newZoom) / 2f) - iy * scale * newZoom
                        // zoom is written before clampPan, which reads the zoom state to bound the
                        // pan.
                        zoom.floatValue = newZoom
                        val clamped = clampPan(drawW, drawH, zoom, canvasSize, newPanX, newPanY)
                        panX.floatValue = clamped.first; panY.floatValue = clamped.second
                    }
                }
                // The centroid delta is skipped on the first two-finger event, because lastPos
                // there still holds the one-finger position and would make the view jump.
                if (lastSpan > 0f) {
                    val clamped = clampPan(drawW, drawH, zoom, canvasSize, panX.floatValue + (centroid.x - lastPos.x), panY.floatValue + (centroid.y - lastPos.y))
                    panX.floatValue = clamped.first; panY.floatValue = clamped.second
                }
                ev.changes.forEach { it.consume() }
                lastSpan = span
                pinching = true
            } else if (!pinching) {
                when (editMode) {
                    EditMode.Move -> {
                        // The draft starts on the first event past the slop, and the hit test uses
                        // the original press point, not the current one.
                        if (!draftActive && moved) {
                            // 命中标记后以其当前屏幕中心与半径建立拖动草稿；按在外圈时改为调整半径
                            val idx = hitTest(scale, offsetX, drawW, offsetY, drawH, zoom, panX, panY, currentCenters, maxRadiusRatio, minRadiusPx, image, currentRadii, downPos)
                            if (idx >= 0) {
                                editIndex.intValue = idx
                                val cScale = scale * zoom.floatValue
                                val cOffX = zoomedOrigin(offsetX, drawW, zoom.floatValue, panX.floatValue)
                                val cOffY = zoomedOrigin(offsetY, drawH, zoom.floatValue, panY.floatValue)
                                // Screen center = zoomed origin + image coordinate × scale × zoom.
                                val cx = (cOffX + currentCenters.value[idx].x * cScale).toFloat()
                                val cy = (cOffY + currentCenters.value[idx].y * cScale).toFloat()
                                editCenter.value = Offset(cx, cy)
                                editRadius.floatValue = screenRadius(scale, drawW, drawH, maxRadiusRatio, minRadiusPx, image, zoom, currentRadii, idx)
                                // With a 40 px screen radius, a press 22 px or more from the
                                // center resizes and a nearer press drags.
                                editIsResize.value = hypot(downPos.x - cx, downPos.y - cy) >= editRadius.floatValue * 0.55f
                                ev.changes.forEach { c -> if (c.pressed) c.consume() }
                                draftActive = true
                            }
                        } else if (draftActive) {
                            val center = editCenter.value
                            if (center != null) {
                                if (editIsResize.value) {
                                    val maxRadiusScreen = (drawW * zoom.floatValue).coerceAtMost(drawH * zoom.floatValue) * maxRadiusRatio
                                    // The floor on the upper bound keeps the range valid when the
                                    // shorter zoomed side × ratio is below minRadiusPx.
                                    editRadius.floatValue = hypot(centroid.x - center.x, centroid.y - center.y).coerceIn(minRadiusPx, maxRadiusScreen.coerceAtLeast(minRadiusPx))
                                } else {
                                    val fittedW = drawW * zoom.floatValue; val fittedH = drawH * zoom.floatValue
                                    val left = zoomedOrigin(offsetX, drawW, zoom.floatValue, panX.floatValue); val top = zoomedOrigin(offsetY, drawH, zoom.floatValue, panY.floatValue)
                                    // The dragged center is held inside the zoomed image
                                    // rectangle.
                                    editCenter.value = Offset(centroid.x.coerceIn(left, left + fittedW), centroid.y.coerceIn(top, top + fittedH))
                                }
                                ev.changes.forEach { c -> if (c.pressed) c.consume() }
                            }
                        }
                    }
                    // Add and Remove ignore motion here and act only on a motionless release after
                    // the loop.
                    EditMode.Add, EditMode.Remove -> {}
                    EditMode.None -> {
                        if (moved) {
                            // One-finger pan moves by the centroid change since the last event,
                            // clamped like the pinch pan.
                            val clamped = clampPan(drawW, drawH, zoom, canvasSize, panX.floatValue + (centroid.x - lastPos.x), panY.floatValue + (centroid.y - lastPos.y))
                            panX.floatValue = clamped.first; panY.floatValue = clamped.second
                            ev.changes.forEach { c -> if (c.pressed) c.consume() }
                        }
                    }
                }
            } else {
                // 捏合结束后剩下的单指不再触发编辑，只继续吃掉事件
                ev.changes.forEach { c -> if (c.pressed) c.consume() }
            }
        }
        // Updated on every event, including release, so pan deltas and the tap position stay
        // current.
        lastPos = centroid
        // The loop ends once no change in the event is still pressed.
        if (ev.changes.none { it.pressed }) break   // 所有手指抬起即整轮结束
    }

    // A tap needs no pinch, no draft and no movement past the slop.
    if (!pinching && !draftActive && !moved) {
        when (editMode) {
            EditMode.Add -> {
                onAddMarker(screenToImageX(scale, offsetX, drawW, imgW, zoom, panX, lastPos.x), screenToImageY(scale, offsetY, drawH, imgH, zoom, panY, lastPos.y))
            }
            EditMode.Remove -> {
                val idx = hitTest(scale, offsetX, drawW, offsetY, drawH, zoom, panX, panY, currentCenters, maxRadiusRatio, minRadiusPx, image, currentRadii, lastPos); if (idx >= 0) onMarkerTap(idx)
            }
            else -> {}
        }
    }
    if (draftActive) {
        val center = editCenter.value
        if (center != null && editIndex.intValue >= 0) {
            // The screen radius goes back to image units by dividing by scale × zoom, with a floor
            // of 8, e.g. 60 px at scale 0.5 and zoom 3 gives 40.
            onUpdateMarker(editIndex.intValue, screenToImageX(scale, offsetX, drawW, imgW, zoom, panX, center.x), screenToImageY(scale, offsetY, drawH, imgH, zoom, panY, center.y), (editRadius.floatValue / (scale * zoom.floatValue)).coerceAtLeast(8f))
        }
        // The draft is cleared only after the callback has read it.
        clearDraft(editIndex, editCenter, editRadius, editIsResize)
    }
}
