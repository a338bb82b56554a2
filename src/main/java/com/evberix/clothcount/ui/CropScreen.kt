package com.evberix.clothcount.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

private val CropLine = Color(0xFF00C853)

/** 图片按原比例居中放进 w×h 画布时的缩放比例。 */
internal fun fitScale(w: Float, h: Float, image: Bitmap): Float = min(w / image.width, h / image.height)

/** 框选页：依次点出多边形各角（图像坐标），确认后只识别框内；也可整图识别。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CropScreen(image: Bitmap, onBack: () -> Unit, onConfirm: (FloatArray) -> Unit, onSkip: () -> Unit) {
    val points = remember(image) { mutableStateListOf<Offset>() }
    val bitmap = remember(image) { image.asImageBitmap() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("框选识别范围") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                "依次点出布卷区域的各个角（至少 3 点），框外不参与识别",
                color = Color.Gray, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            Canvas(
                Modifier.fillMaxWidth().weight(1f)
                    .semantics { contentDescription = "待识别图片" }
                    .pointerInput(image) {
                        detectTapGestures { tap ->
                            val s = fitScale(size.width.toFloat(), size.height.toFloat(), image)
                            val x = (tap.x - (size.width - image.width * s) / 2f) / s
                            val y = (tap.y - (size.height - image.height * s) / 2f) / s
                            if (x in 0f..image.width.toFloat() && y in 0f..image.height.toFloat()) points.add(Offset(x, y))
                        }
                    }
            ) {
                val s = fitScale(size.width, size.height, image)
                val left = (size.width - image.width * s) / 2f
                val top = (size.height - image.height * s) / 2f
                drawImage(
                    bitmap,
                    dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                    dstSize = IntSize((image.width * s).roundToInt(), (image.height * s).roundToInt()),
                )
                val screen = points.map { Offset(left + it.x * s, top + it.y * s) }
                if (screen.size >= 2) {
                    val path = Path().apply {
                        moveTo(screen[0].x, screen[0].y)
                        screen.drop(1).forEach { lineTo(it.x, it.y) }
                        if (screen.size >= 3) close()
                    }
                    drawPath(path, CropLine, style = Stroke(3.dp.toPx()))
                }
                screen.forEach { drawCircle(CropLine, 6.dp.toPx(), it) }
            }
            Row(
                Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = { points.removeAt(points.lastIndex) }, enabled = points.isNotEmpty()) { Text("撤销") }
                OutlinedButton(onClick = onSkip, modifier = Modifier.weight(1f)) { Text("整图识别") }
                Button(
                    onClick = { onConfirm(FloatArray(points.size * 2) { i -> if (i % 2 == 0) points[i / 2].x else points[i / 2].y }) },
                    enabled = points.size >= 3,
                    modifier = Modifier.weight(1f),
                ) { Text("框选识别") }
            }
        }
    }
}

@Composable
fun RecognizingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.height(16.dp))
            Text("正在识别…", color = Color.Gray)
        }
    }
}
