package com.evberix.clothcount.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.clothcount.opencv.ImageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 批量编辑：按顺序列出待合图片，可上下调整、移除、继续添加，再一起识别。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchEditScreen(
    items: List<BatchItem>,
    maxBatch: Int,
    remaining: Int?,
    onPickGallery: () -> Unit,
    onTakePhoto: () -> Unit,
    onRemove: (String) -> Unit,
    onMove: (String, Int) -> Unit,
    onProcessAll: () -> Unit,
    onClose: () -> Unit,
) {
    val hint = when {
        remaining == null || items.isEmpty() -> null
        remaining < items.size -> BatchQuotaHint("剩余 $remaining 次，不足以识别全部 ${items.size} 张，超出部分不处理", true)
        else -> BatchQuotaHint("本次消耗 ${items.size} 次，剩余 $remaining 次", false)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "调整批量图片") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
            )
        },
        bottomBar = {
            Button(
                onClick = onProcessAll,
                enabled = items.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(52.dp),
            ) { Text(text = "开始识别", fontSize = 16.sp) }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            Text("已选 ${items.size} / $maxBatch 张，按顺序拼成一张结果图", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            hint?.let {
                Text(it.text, color = if (it.warn) MaterialTheme.colorScheme.error else Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            LazyColumn(
                Modifier.weight(1f).padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                itemsIndexed(items, key = { _, item -> item.id }) { index, item ->
                    BatchEditRow(index, items.size, item, onRemove, onMove)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onPickGallery, enabled = items.size < maxBatch, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("相册添加")
                }
                OutlinedButton(onClick = onTakePhoto, enabled = items.size < maxBatch, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("继续拍照")
                }
            }
        }
    }
}

@Composable
private fun BatchEditRow(index: Int, size: Int, item: BatchItem, onRemove: (String) -> Unit, onMove: (String, Int) -> Unit) {
    val context = LocalContext.current
    val thumb by produceState<Bitmap?>(null, item.id) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                when (val s = item.source) {
                    is BatchSource.Captured -> ImageUtils.loadBitmapFromBytes(s.jpeg, s.rotationDegrees, 256)
                    is BatchSource.Picked -> ImageUtils.loadBitmapFromUri(context, s.uri, maxDim = 256)
                }
            }.getOrNull()
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(64.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
                thumb?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
            Spacer(Modifier.width(12.dp))
            Text("第 ${index + 1} 张", Modifier.weight(1f))
            IconButton(onClick = { onMove(item.id, index - 1) }, enabled = index > 0) { Icon(Icons.Default.KeyboardArrowUp, "上移") }
            IconButton(onClick = { onMove(item.id, index + 1) }, enabled = index < size - 1) { Icon(Icons.Default.KeyboardArrowDown, "下移") }
            IconButton(onClick = { onRemove(item.id) }) { Icon(Icons.Default.Close, "移除") }
        }
    }
}
