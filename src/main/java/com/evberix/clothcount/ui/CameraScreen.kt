package com.evberix.clothcount.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.evberix.clothcount.opencv.ImageUtils
import java.io.File

/**
 * 拍照页：请系统相机拍一张写入应用缓存，读回 JPEG 字节与 EXIF 旋转交给 [onCaptured]。
 * 可连续拍（上限 [maxBatch]），拍完由 [onProcess] 进入裁剪或批量编辑。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(
    onClose: () -> Unit,
    onCaptured: (ByteArray, Int) -> Unit,
    captureCount: Int,
    maxBatch: Int,
    onProcess: () -> Unit,
) {
    val context = LocalContext.current
    val photoFile = remember { File(File(context.cacheDir, "camera").apply { mkdirs() }, "capture.jpg") }
    val photoUri = remember { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken && photoFile.length() > 0) {
            val rotation = ImageUtils.getExifRotation(context, photoUri).toInt()
            onCaptured(photoFile.readBytes(), rotation)
            photoFile.delete()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("拍照") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = MaterialTheme.colorScheme.onSurface)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("$captureCount / $maxBatch", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text("已拍 $captureCount 张，最多 $maxBatch 张；多张会拼成一条记录", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(32.dp))
            Button(
                onClick = { takePicture.launch(photoUri) },
                enabled = captureCount < maxBatch,
                modifier = Modifier.fillMaxWidth().height(64.dp),
            ) {
                Icon(Icons.Default.PhotoCamera, null, Modifier.size(24.dp))
                Spacer(Modifier.width(8.dp))
                Text("拍照", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onProcess, enabled = captureCount > 0, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("完成拍摄，去识别")
            }
        }
    }
}
