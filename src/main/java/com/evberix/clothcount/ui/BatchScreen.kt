/*
 * Renders one screen that switches on busy between a live progress view and a finished summary.
 * While busy, done and total drive a spinner, a one-based counter and a linear bar. Once busy is
 * false, totalCount, done, message and recordId shape the summary and its buttons. The caller
 * holds all progress and recomposes this screen with new values, since nothing here stores or
 * advances state.
 */
package com.evberix.clothcount.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 批量识别进度页。识别中禁止返回/中断——用 [BackHandler] 拦截系统返回。
 * 本组件是纯 UI：进度由调用方喂入，完成后展示汇总，
 * 并通过 [onViewResult] 或 [onFinish] 交由调用方处理。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchScreen(
    total: Int,
    done: Int,
    busy: Boolean,
    message: String?,
    totalCount: Int = 0,
    recordId: Long? = null,
    onViewResult: (Long) -> Unit = {},
    onFinish: () -> Unit,
) {
    // 识别进行中：拦截返回键，强制等待完成。
    BackHandler(enabled = busy) { /* 识别中拦截返回，不允许中途退出 */ }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "批量识别") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The caller must set busy to false to reach the summary branch, which also lifts the
            // back-key block.
            if (busy) {
                CircularProgressIndicator(Modifier.size(48.dp))
                Spacer(Modifier.height(24.dp))
                // minOf keeps the shown index from passing total: with total 5 and done 5 it reads
                // 5, not 6, and with total 0 it reads 0.
                Text("正在识别第 ${minOf(done + 1, total)} 张（共 $total 张）", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
                // The total <= 0 guard avoids a float division by zero that would give NaN or
                // infinity; with done 3 and total 4 the bar shows 0.75.
                LinearProgressIndicator(
                    progress = if (total <= 0) 0f else done.toFloat() / total,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The running roll count appears only after at least one image is done, so the
                // first frame shows plain 0 / total instead of a misleading zero count.
                Text(
                    if (done > 0) "已识别 $done / $total 张，合计 $totalCount 卷" else "已完成 $done / $total 张",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                // The stated cost is total, one per image, and does not depend on how many images
                // are done yet.
                Text(
                    "每张单独识别，本次共消耗 $total 次识别次数",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The large count and its source line appear only when totalCount is positive;
                // with zero, only the message and buttons remain.
                if (totalCount > 0) {
                    Text(
                        "共 $totalCount 卷",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // This uses done rather than total, so it reports the photos actually
                    // processed.
                    Text(
                        "来自 $done 张照片",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                }
                // A null message falls back to the default end text.
                Text(message ?: "批量识别结束", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The view-result button appears only with a non-null recordId, which is
                    // passed to onViewResult; the return-home button is always shown.
                    if (recordId != null) {
                        Button(onClick = { onViewResult(recordId) }) { Text(text = "查看结果") }
                        Spacer(Modifier.width(12.dp))
                    }
                    FilledTonalButton(onClick = onFinish) { Text(text = "返回主屏") }
                }
            }
        }
    }
}
