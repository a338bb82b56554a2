/*
 * Shows one counting result: either the fresh recognition or, when a record id is being viewed, a
 * stored record. The user can correct its markers and then save it or finish it. The view model
 * supplies two parallel sets of flows. The viewing flag picks one set for the image, centers,
 * radii, count and channel, and sends each edit, restore, clear and save callback to the matching
 * model method. MarkedImage owns the zoom, the pan and the drag draft, computes the fit geometry
 * from the measured canvas, and passes these with the state holders to handleMarkedImageGesture.
 * Results that the model reports are toasted once and then cleared in the model.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.clothcount.data.ClothRecord
import com.evberix.clothcount.opencv.ClothMarkerPainter
import org.opencv.core.Point
import kotlin.math.roundToInt

/**
 * The fill has partial alpha, so the image stays visible under each circle.
 */
private val MarkerFill = Color(0x509C27B0)
/**
 * Outline colour for the marker whose drag draft is active.
 */
private val MarkerEditing = Color(0xFF00C853)

/**
 * 结果页：本次识别结果，或（viewingRecordId 非空时）一条历史记录。
 * 图上可按 [EditMode] 加点、移动/缩放、移除标记，双指缩放、单指平移。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultScreen(model: ClothCountViewModel, onBack: () -> Unit, onRecapture: () -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    val viewingId by model.viewingRecordId.collectAsState()
    val viewing = viewingId != null
    val recognizedImage by model.recognizedImage.collectAsState()
    val viewingImage by model.viewingImage.collectAsState()
    // Centers and radii stay as State holders, not delegated values, so MarkedImage and the
    // hit-test helpers read the latest list at gesture time.
    val detectedCenters = model.detectedCenters.collectAsState()
    val detectedRadii = model.detectedRadii.collectAsState()
    val viewingCenters = model.viewingCenters.collectAsState()
    val viewingRadii = model.viewingRadii.collectAsState()
    val currentCount by model.currentCount.collectAsState()
    val viewingCount by model.viewingCount.collectAsState()
    val recognizeChannel by model.recognizeChannel.collectAsState()
    val viewingChannel by model.viewingChannel.collectAsState()
    val viewingTime by model.viewingTime.collectAsState()
    val viewingPhotoCount by model.viewingPhotoCount.collectAsState()
    val viewingError by model.viewingError.collectAsState()
    val hasOriginalMarkers by model.hasOriginalMarkers.collectAsState()
    val remark by model.remark.collectAsState()
    val uploading by model.viewingUploading.collectAsState()
    val uploadResult by model.viewingUploadResult.collectAsState()
    val saveResult by model.viewingSaveResult.collectAsState()

    // Each choice takes the record's data when viewing and the live recognition otherwise. Both
    // sets are always collected, so switching only changes which set is read.
    val image = if (viewing) viewingImage else recognizedImage
    val centers = if (viewing) viewingCenters else detectedCenters
    val radii = if (viewing) viewingRadii else detectedRadii
    val channel = if (viewing) viewingChannel else recognizeChannel
    // editMode is kept across record changes. memo is keyed on viewingId, so opening another
    // record starts with an empty memo until its remark arrives.
    var editMode by remember { mutableStateOf(EditMode.None) }
    var memo by remember(viewingId) { mutableStateOf("") }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Copies the stored remark into the editable memo only for records. Because the effect reruns
    // only when remark changes, the user's typing is not overwritten until the model emits a new
    // remark.
    LaunchedEffect(remark) { if (viewing) memo = remark }
    // The result is toasted and then cleared, so the key returns to null and the message does not
    // repeat.
    LaunchedEffect(uploadResult) {
        uploadResult?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); model.clearViewingUploadResult() }
    }
    LaunchedEffect(saveResult) {
        saveResult?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); model.clearViewingSaveResult() }
    }
    // Toasts outcomes that button clicks learn directly, which are not held in model state.
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (viewing) "记录详情" else "识别结果") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = {
                    if (viewing) IconButton(onClick = { showDeleteConfirm.value = true }) { Icon(Icons.Default.Delete, "删除记录") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The headline count comes from the record when viewing and from the current
                // recognition otherwise.
                Text(
                    "共 ${if (viewing) viewingCount else currentCount} 卷",
                    fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    // An unknown channel gives an empty label.
                    Text(channelLabel(channel), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    if (viewing) {
                        Text(formatRecordTime(viewingTime), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                        // The photo count line appears only when the record has at least one
                        // photo.
                        if (viewingPhotoCount > 0) Text("$viewingPhotoCount 张照片", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // weight(1f) gives the image area all the height that the header, edit controls, memo
            // and buttons leave free.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                when {
                    // A viewing error takes priority. With no image, a record shows a spinner,
                    // while a fresh result shows a hint to retake the photo.
                    viewing && viewingError != null -> Text(viewingError ?: "", color = MaterialTheme.colorScheme.error)
                    image == null -> if (viewing) CircularProgressIndicator() else Text("没有识别结果，请重拍", color = Color.Gray)
                    else -> MarkedImage(
                        image = image, centers = centers, radii = radii, editMode = editMode,
                        onAddMarker = { x, y -> if (viewing) model.addViewingMarker(x, y) else model.addManualMarker(x, y) },
                        onMarkerTap = { i -> if (viewing) model.removeViewingMarker(i) else model.removeMarker(i) },
                        onUpdateMarker = { i, x, y, r -> if (viewing) model.updateViewingMarker(i, x, y, r) else model.updateMarker(i, x, y, r) },
                    )
                }
            }
            // Edit controls appear for any fresh result that has an image. For a record they also
            // need either original markers or the model's permission to edit.
            if (image != null && (!viewing || hasOriginalMarkers || model.canEditViewing())) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // There is one chip per EditMode entry. Selecting a chip changes the mode
                    // passed to MarkedImage, and that mode is a key of its pointer handler.
                    EditMode.entries.forEach { mode ->
                        FilterChip(selected = editMode == mode, onClick = { editMode = mode }, label = { Text(editModeLabel(mode)) })
                    }
                }
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    // Restore and clear call the record's methods when viewing and the fresh
                    // result's methods otherwise.
                    TextButton(onClick = { if (viewing) model.restoreViewing() else model.clearManualEdits() }) { Text("恢复") }
                    TextButton(onClick = { if (viewing) model.clearViewingMarkers() else model.clearAllMarkers() }) { Text("清空") }
                }
            }
            OutlinedTextField(
                memo, { memo = it }, label = { Text("备注") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (viewing) {
                    // The memo is passed with the edits. The outcome arrives through
                    // viewingSaveResult, which the effect above toasts.
                    OutlinedButton(onClick = { model.saveViewingEdits(memo) }, enabled = image != null) { Text("保存修改") }
                    // Gallery saves return a Boolean right away, so the toast is raised here
                    // instead of through model state.
                    OutlinedButton(onClick = { toast(if (model.saveRecordToGallery()) "已保存到相册" else "保存到相册失败") }, enabled = image != null) {
                        Text("存相册")
                    }
                    // Disabled while uploading, so completion cannot start a second time. The
                    // label changes to show progress.
                    Button(onClick = { model.completeViewing(memo) }, enabled = image != null && !uploading, modifier = Modifier.weight(1f)) {
                        Text(if (uploading) "上传中…" else "完成")
                    }
                } else {
                    OutlinedButton(onClick = onRecapture) { Text("重拍") }
                    OutlinedButton(onClick = { toast(if (model.saveToGallery(memo)) "已保存到相册" else "保存到相册失败") }, enabled = image != null) {
                        Text("存相册")
                    }
                    Button(onClick = { model.saveCurrent(); toast("已保存到历史记录") }, enabled = image != null, modifier = Modifier.weight(1f)) {
                        Text("保存")
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and is driven by showDeleteConfirm. Confirming closes
    // it before onDelete is called.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("删除记录") },
            text = { Text("确定删除这条记录？图片会一并删除。") },
            confirmButton = { TextButton(onClick = { showDeleteConfirm.value = false; onDelete() }) { Text("删除") } },
            dismissButton = { ResultScreenDeleteDismissButton(showDeleteConfirm)() },
        )
    }
}

/**
 * Maps the stored channel constants to display labels.
 */
private fun channelLabel(channel: String): String = when (channel) {
    ClothRecord.CHANNEL_CLOUD -> "云端识别"
    ClothRecord.CHANNEL_LOCAL -> "本地识别"
    ClothRecord.CHANNEL_MIXED -> "云端+本地"
    else -> ""
}

/**
 * The when covers every EditMode entry, so adding a mode requires a label here.
 */
private fun editModeLabel(mode: EditMode): String = when (mode) {
    EditMode.None -> "浏览"
    EditMode.Add -> "添加"
    EditMode.Move -> "移动"
    EditMode.Remove -> "移除"
}

/** 图像 + 编号标记；触摸交给 [handleMarkedImageGesture]。 */
@Composable
private fun MarkedImage(
    image: Bitmap,
    centers: State<List<Point>>,
    radii: State<List<Double>>,
    editMode: EditMode,
    onAddMarker: (Float, Float) -> Unit,
    onMarkerTap: (Int) -> Unit,
    onUpdateMarker: (Int, Float, Float, Float) -> Unit,
) {
    // The bitmap conversion, zoom and pan are keyed on the image, so a new image starts at zoom 1
    // with no pan. The drag draft and the canvas size persist.
    val bitmap = remember(image) { image.asImageBitmap() }
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val zoom = remember(image) { mutableFloatStateOf(1f) }
    val panX = remember(image) { mutableFloatStateOf(0f) }
    val panY = remember(image) { mutableFloatStateOf(0f) }
    val editIndex = remember { mutableIntStateOf(-1) }
    val editCenter = remember { mutableStateOf<Offset?>(null) }
    val editRadius = remember { mutableFloatStateOf(0f) }
    val editIsResize = remember { mutableStateOf(false) }
    val numberPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    }
    val imgW = image.width.toFloat()
    val imgH = image.height.toFloat()
    val size = canvasSize.value
    // Before the first onSizeChanged the canvas is 0×0 and scale is 1. The size change then
    // recomposes with the real fit scale.
    val scale = if (size.width == 0) 1f else fitScale(size.width.toFloat(), size.height.toFloat(), image)
    val drawW = imgW * scale
    val drawH = imgH * scale
    // Centers the fitted image. For a scale of 0.45 on an 800×600 image in a 360×500 canvas, the
    // image is drawn at 360×270 with offset (0, 115).
    val offsetX = (size.width - drawW) / 2f
    val offsetY = (size.height - drawH) / 2f
    val ratio = ClothMarkerPainter.MAX_RADIUS_RATIO
    val minR = ClothMarkerPainter.MIN_RADIUS_PX
    Canvas(
        Modifier.fillMaxSize().clipToBounds()
            .onSizeChanged { canvasSize.value = it }
            .semantics { contentDescription = "标注图" }
            .pointerInput(image, editMode, size) {
                // The pointer block is keyed on image, editMode and size, so it restarts with
                // fresh geometry whenever any of them changes. Zoom, pan and the draft are passed
                // as holders, so their values are read live.
                awaitEachGesture {
                    handleMarkedImageGesture(
                        scale, offsetX, drawW, offsetY, drawH, editMode, ratio, minR,
                        onAddMarker, onMarkerTap, onUpdateMarker,
                        editIndex, editCenter, editRadius, editIsResize, zoom, panX, panY,
                        canvasSize, centers, image, radii, imgW, imgH,
                    )
                }
            }
    ) {
        // Drawing uses the same transform as screenToImageX/Y and hitTest, so markers appear where
        // those functions map touches.
        val z = zoom.floatValue
        val left = zoomedOrigin(offsetX, drawW, z, panX.floatValue)
        val top = zoomedOrigin(offsetY, drawH, z, panY.floatValue)
        drawImage(
            bitmap,
            dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
            dstSize = IntSize((drawW * z).roundToInt(), (drawH * z).roundToInt()),
        )
        centers.value.forEachIndexed { i, c ->
            val editing = i == editIndex.intValue && editCenter.value != null
            val center = if (editing) editCenter.value!! else Offset(left + c.x.toFloat() * scale * z, top + c.y.toFloat() * scale * z)
            val r = if (editing) editRadius.floatValue else screenRadius(scale, drawW, drawH, ratio, minR, image, zoom, radii, i)
            drawCircle(MarkerFill, r, center)
            if (editing) drawCircle(MarkerEditing, r, center, style = Stroke(2.dp.toPx()))
            // Text size follows the radius, and the 0.3·r baseline shift moves the number down so
            // it sits near the circle's middle.
            numberPaint.textSize = r * 0.9f
            drawContext.canvas.nativeCanvas.drawText("${i + 1}", center.x, center.y + r * 0.3f, numberPaint)
        }
    }
}
