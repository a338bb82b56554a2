/*
 * Runs the app as a screen state machine: the current AppScreen picks which screen to draw, and
 * each screen's callbacks call ViewModel methods and then set the next screen. The ViewModel's
 * flows are collected once at the top and passed down as plain values. cameraFrom records whether
 * the camera was opened from Home or from BatchEdit, and the camera's close, process and back
 * actions branch on it. A crash report dialog can sit on top of any screen until it is dismissed,
 * and from it the log can be copied or saved to Downloads. backTarget maps each screen to the
 * screen that system back leads to.
 */
package com.evberix.clothcount.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evberix.clothcount.BootLog

/** 布流入口：相册相机 → 可选裁剪 → 结果；跳过裁剪时识别全图。 */
@Composable
fun ClothCountApp(
    model: ClothCountViewModel = viewModel(
        factory = ClothCountViewModel.Factory(LocalContext.current)
    ),
    crashLog: String? = null
) {
    val context = LocalContext.current
    // Held with remember, so the current screen lasts only as long as this composition.
    var screen by remember { mutableStateOf(AppScreen.Home) }
    // Starts true only when a crash log was passed in; once dismissed it stays false for this
    // composition.
    var showCrashLog by remember { mutableStateOf(crashLog != null) }
    // Set just before every switch to Camera; the camera's onClose, its onProcess and backTarget
    // read it.
    var cameraFrom by remember { mutableStateOf(AppScreen.Home) }

    // Only BatchEdit launches this; picks are appended to the pending list, and an empty result
    // (the picker was cancelled) changes nothing.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // The return value is how many picks were not added; zero shows no toast.
            val dropped = model.appendPendingFromUris(uris)
            if (dropped > 0) {
                toast(context, "一次最多 ${model.maxBatchSize} 张，多出的 ${dropped} 张未添加")
            }
        }
    }

    // Keyed on Unit, so the mark runs once when this composable first enters composition.
    LaunchedEffect(Unit) { BootLog.mark(context, "首帧渲染完成") }
    // crashLog is checked again so it smart-casts to a non-null String for the dialog.
    if (showCrashLog && crashLog != null) {
        CrashReportDialog(log = crashLog) { showCrashLog = false }
    }

    val recognizing by model.isRecognizing.collectAsState()
    val pendingImage by model.pendingImage.collectAsState()
    val captureCount by model.captureCount.collectAsState()
    val batchBusy by model.batchBusy.collectAsState()
    val batchTotal by model.batchTotal.collectAsState()
    val batchDone by model.batchDone.collectAsState()
    val batchMessage by model.batchMessage.collectAsState()
    val batchTotalCount by model.batchTotalCount.collectAsState()
    val batchSavedRecordId by model.batchRecordId.collectAsState()
    val pendingItems by model.pendingList.collectAsState()
    val quota by model.quota.collectAsState()
    // Null until quota has loaded; BatchEdit receives it unchanged.
    val remaining = quota?.remaining

    // 系统返回：按 backTarget 回退，并清理当前页的状态
    BackHandler(enabled = screen != AppScreen.Home) {
        // Cleanup is chosen by the screen being left, before screen is reassigned.
        val target = backTarget(screen, cameraFrom)
        if (target != screen) {
            when (screen) {
                // Going back from Camera to BatchEdit keeps the captures, so the batch being
                // edited survives.
                AppScreen.Camera -> if (target != AppScreen.BatchEdit) model.clearCaptures()
                AppScreen.BatchEdit -> model.clearCaptures()
                AppScreen.Batch -> model.clearBatchMessage()
                AppScreen.Result -> model.clearViewing()
                else -> {}
            }
            // For Recognizing, target equals screen, so the back press is consumed and nothing
            // happens.
            screen = target
        }
    }

    when (screen) {
        AppScreen.Camera -> CameraScreen(
            onClose = {
                if (cameraFrom == AppScreen.BatchEdit) {
                    // Same routing as backTarget for Camera, but closing to Home also clears the
                    // captures.
                    screen = AppScreen.BatchEdit
                } else {
                    model.clearCaptures(); screen = AppScreen.Home
                }
            },
            onCaptured = { bytes, rotationDegrees ->
                model.addCapture(bytes, rotationDegrees)
            },
            captureCount = captureCount,
            maxBatch = model.maxBatchSize,
            onProcess = {
                if (cameraFrom == AppScreen.BatchEdit || captureCount > 1) {
                    screen = AppScreen.BatchEdit
                } else {
                    screen = AppScreen.Crop  // 单张：沿用原裁剪单识别
                }
            }
        )
        AppScreen.BatchEdit -> BatchEditScreen(
            items = pendingItems,
            maxBatch = model.maxBatchSize,
            remaining = remaining,
            onPickGallery = { galleryLauncher.launch("image/*") },
            onTakePhoto = {
                cameraFrom = AppScreen.BatchEdit
                screen = AppScreen.Camera
            },
            onRemove = { id -> model.removePending(id) },
            onMove = { id, toIndex -> model.movePending(id, toIndex) },
            onProcessAll = {
                model.startBatchFromPending()
                screen = AppScreen.Batch
            },
            onClose = { model.clearCaptures(); screen = AppScreen.Home }
        )
        AppScreen.Batch -> BatchScreen(
            total = batchTotal,
            done = batchDone,
            busy = batchBusy,
            message = batchMessage,
            totalCount = batchTotalCount,
            recordId = batchSavedRecordId,
            onViewResult = { id ->
                model.clearBatchMessage()
                model.loadRecord(id)
                screen = AppScreen.Result
            },
            onFinish = {
                model.clearBatchMessage()
                screen = AppScreen.Home
            }
        )
        AppScreen.Result -> ResultScreen(
            model = model,
            onBack = { model.clearViewing(); screen = AppScreen.Home },
            onRecapture = {
                cameraFrom = AppScreen.Home
                model.clearViewing()
                model.clearCaptures()
                screen = AppScreen.Camera
            },
            onDelete = {
                model.viewingRecordId.value?.let { id ->
                    model.deleteRecordById(id)
                }
                model.clearViewing()
                screen = AppScreen.Home
            }
        )
        AppScreen.Home -> HomeScreen(
            model = model,
            onCameraFromHome = {
                cameraFrom = AppScreen.Home
                model.clearCaptures()
                screen = AppScreen.Camera
            },
            onPickUris = { uris ->
                if (uris.size == 1) {
                    model.prepareFromUri(uris[0])
                    screen = AppScreen.Crop
                } else {
                    // The return value is the number of URIs beyond maxBatchSize that were not
                    // taken. For example, with the limit of 4, picking 6 keeps the first 4 and
                    // returns 2.
                    val over = model.setPendingFromUris(uris)
                    if (over > 0) {
                        toast(context, "一次最多识别 ${model.maxBatchSize} 张，已取前 ${model.maxBatchSize} 张，多出的 ${over} 张未处理")
                    }
                    screen = AppScreen.BatchEdit
                }
            },
            onOpenRecord = { record ->
                model.loadRecord(record.id)
                screen = AppScreen.Result
            },
            onOpenInvite = { screen = AppScreen.Invite },
            onOpenLedger = { screen = AppScreen.Ledger }
        )

        AppScreen.Crop -> {
            // Copied into a local val so the null check smart-casts; a delegated state property
            // would not.
            val image = pendingImage
            if (image == null) {
                // 防御：图还没就绪就别渲染裁剪（防空指针 → 闪退）
                RecognizingScreen()
            } else CropScreen(
                image = image,
                onBack = { screen = AppScreen.Home },
                onConfirm = { points ->
                    model.recognizeRegion(points)
                    screen = AppScreen.Recognizing
                },
                onSkip = {
                    model.recognizeFullImage()
                    screen = AppScreen.Recognizing
                }
            )
        }

        AppScreen.Recognizing -> {
            val overQuota by model.quotaBlocked.collectAsState()
            // Re-runs whenever recognizing or quotaBlocked changes; quotaBlocked is checked first,
            // so a blocked run returns Home even after recognizing turns false.
            LaunchedEffect(recognizing, overQuota) {
                when {
                    overQuota -> screen = AppScreen.Home   // 超额 → 回首页
                    !recognizing -> screen = AppScreen.Result  // 成功/失败都进结果页
                }
            }
            RecognizingScreen()
        }
        // Invite and Ledger receive the whole model, and their only callback returns Home.
        AppScreen.Invite -> InviteScreen(model) { screen = AppScreen.Home }
        AppScreen.Ledger -> LedgerScreen(model) { screen = AppScreen.Home }
    }
}

/**
 * Toasts shown here use LENGTH_LONG, so the over-limit counts stay readable.
 */
private fun toast(context: Context, msg: String) =
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

/** 上次崩溃的错误信息弹窗（可一键复制贴给开发）。 */
@Composable
private fun CrashReportDialog(log: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Copy puts the log on the clipboard under the label "crash" and dismisses; tapping outside
    // also dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                        as? ClipboardManager
                cm?.setPrimaryClip(ClipData.newPlainText("crash", log))
                Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
                onDismiss()
            }) { Text("复制") }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Saving shows the result text from saveLogToDownloads but leaves the dialog open,
                // so the log can still be copied.
                TextButton(onClick = {
                    Toast.makeText(
                        context, saveLogToDownloads(context, log), Toast.LENGTH_LONG
                    ).show()
                }) { Text("存到下载") }
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        },
        title = { },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The scroll column is capped at 360.dp, so a long stack trace scrolls inside the
                // dialog instead of stretching it.
                Text(
                    "下面是崩溃信息，可截图发给开发（也可点“存到下载”导出文件）：",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    log,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontFamily = FontFamily.Monospace, fontSize = 11.sp
                    )
                )
            }
        }
    )
}

/** 把日志存到公共「下载」目录，返回结果文案。 */
private fun saveLogToDownloads(context: Context, log: String): String {
    // The millisecond timestamp makes each save a new file name, so repeated saves do not
    // overwrite each other.
    val fileName = "clothcount-crash-${System.currentTimeMillis()}.txt"
    return try {
        // Before Android Q the file is written straight into the public Downloads directory
        // through File; this path can need storage permission, and any exception becomes the
        // failure text below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = java.io.File(dir, fileName)
            file.writeText(log)
            "已保存到 ${file.absolutePath}"
        } else {
            // IS_PENDING set to 1 keeps the new Downloads entry hidden from other apps until the
            // bytes are written.
            val values = android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // A null insert result returns the failure text from the whole function, not just from
            // the try expression.
            val uri = context.contentResolver
                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return "保存失败：无法创建文件"
            context.contentResolver.openOutputStream(uri)?.use { it.write(log.toByteArray()) }
            // The values are cleared so the update below changes only IS_PENDING to 0, which
            // publishes the file.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            context.contentResolver.update(uri, values, null, null)
            "已保存到 下载/$fileName"
        }
    } catch (e: Exception) {
        "保存失败：${e.message}（可改用复制按钮）"
    }
}

/** 各页面的返回目标（系统返回键用）。 */
fun backTarget(screen: AppScreen, cameraFrom: AppScreen): AppScreen = when (screen) {
    // Camera is the only screen whose back target depends on cameraFrom; every other screen except
    // Recognizing maps to Home.
    AppScreen.Camera -> if (cameraFrom == AppScreen.BatchEdit) AppScreen.BatchEdit else AppScreen.Home
    AppScreen.BatchEdit -> AppScreen.Home
    AppScreen.Batch -> AppScreen.Home
    AppScreen.Result -> AppScreen.Home
    AppScreen.Home -> AppScreen.Home
    AppScreen.Crop -> AppScreen.Home
    // Mapping to itself makes BackHandler's target != screen check fail, so back does nothing
    // while recognition runs.
    AppScreen.Recognizing -> AppScreen.Recognizing   // 识别中不返回
    AppScreen.Invite -> AppScreen.Home
    AppScreen.Ledger -> AppScreen.Home
}
