/*
 * Adds to the view model a suspend loop that handles a batch of images one at a time. Each
 * successful image becomes a collage tile, and its recognition channel is stored with it; at the
 * end, all tiles are composed and saved as one record. Per-image results live in view-model state
 * that runDetection fills and resetCurrent clears, so each iteration resets that state before and
 * after the image. Tile building and collage writing run on Dispatchers.IO. The finally block
 * frees the tiles, clears the busy flag and posts a summary.
 */
package com.evberix.clothcount.ui

import android.graphics.Bitmap
import android.util.Log
import com.evberix.clothcount.data.ClothRecord
import com.evberix.clothcount.data.mergeChannel
import com.evberix.clothcount.opencv.BatchCollage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 顺序跑批量循环：逐张识别，成功的留作拼图块，最后拼合并入库一条记录。 */
internal suspend fun ClothCountViewModel.runBatchLoop(total: Int, loadBitmap: suspend (Int) -> Bitmap) {
    // Tiles and channels are appended together, only for images that finish without hitting the
    // quota, so index k in both lists refers to the same photo.
    val tiles = ArrayList<BatchCollage.TileInput>()
    // 每张识别所用的通道，合并后随记录一起落库
    val channels = ArrayList<String>()
    // This timestamp is reused as the record's createdAt and is also passed to
    // composeAndSaveBatch.
    val batchStart = System.currentTimeMillis()
    var done = 0              // 成功处理的张数
    var failed = 0            // 读图/识别这类处理失败的张数（计入“失败 n 张”）
    var quotaStop = false     // 是否因配额耗尽在边界停下（不算失败）
    var mergeFailed = false   // 合并结果未能保存
    try {
        for (i in 0 until total) {
            resetCurrent()
            var ok = false
            var loaded: Bitmap? = null
            try {
                // The also call keeps a reference in loaded, so the cleanup after the try can free
                // the bitmap even if detection or tile building throws.
                val bitmap = loadBitmap(i).also { loaded = it }
                runDetection(bitmap)        // 就地识别，结果留在 _detected* / _currentCount
                // The quota check runs after detection, so the image that reaches the limit
                // produces no tile and counts as neither done nor failed.
                if (_quotaBlocked.value) quotaStop = true   // 刚好敲到次数边界 → 不算失败，停下
                if (!quotaStop) {
                    // 在 IO 线程生成拼图块
                    val tile = withContext(Dispatchers.IO) { buildTile(bitmap, i) }
                    channels += _recognizeChannel.value   // 与拼图块一一对应
                    // Counts add up across images; for example, counts of 12, 8 and 15 give 35.
                    _batchTotalCount.value += _currentCount.value
                    tiles += BatchCollage.TileInput(
                        tile,
                        _detectedCenters.value,
                        _detectedRadii.value,
                        bitmap.width,
                        bitmap.height,
                    )
                    resetCurrent()    // 识别结果已拷进拼图块，清掉当前状态后释放原图
                    bitmap.recycle()
                    ok = true
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown instead of being counted as a failure.
                throw e
            } catch (e: Exception) {
                failed++
                Log.e("ClothCount", "批量第 ${i + 1}/$total 张处理失败", e)
            }
            // Runs on every path, including failures, so a half-finished detection never leaks
            // into the next image, and the source bitmap is freed where the success path did not.
            resetCurrent()
            // The isRecycled check prevents a second recycle when the success path has already
            // freed the bitmap.
            loaded?.let { if (!it.isRecycled) it.recycle() }
            // The break comes after cleanup, so the bitmap of the image that stopped the loop is
            // still released.
            if (quotaStop) break
            if (ok) {
                done++
                _batchDone.value = done
            }
        }
        // If no image succeeded, no record is written and only the message reports the outcome.
        if (tiles.isNotEmpty()) {
            try {
                val batchTotal = _batchTotalCount.value     // 合并前定格总数
                val kept = tiles.size
                // 拼合与写盘较重，放到 IO 线程
                val (imagePath, annotatedImagePath, specsJson) = withContext(Dispatchers.IO) {
                    composeAndSaveBatch(this@runBatchLoop, tiles, batchStart)
                }
                val batchChannel = mergeChannel(channels)
                // 只有真做了拼合（≥2 张）才写备注；单张没拼合的记录备注为空
                val note = if (kept > 1) "$kept 张合并" else ""
                val rec = ClothRecord(
                    imagePath = imagePath,
                    markedPath = annotatedImagePath,
                    count = batchTotal, rawCount = batchTotal,
                    createdAt = batchStart, memo = note, channel = batchChannel,
                    centersJson = specsJson, photoCount = kept,
                )
                _batchRecordId.value = dao.insert(rec)
                refreshRecords()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ClothCount", "批量合并结果保存失败", e)
                mergeFailed = true
            }
        }
    } finally {
        // 释放各拼图块
        for (tl in tiles) { runCatching { tl.plain.recycle() } }

        // 收口（无论是否异常都走到这里）：写回成功张数，关闭进行中标志，给出提示。
        _batchDone.value = done
        _batchBusy.value = false
        // A merge failure replaces the usual count summary.
        _batchMessage.value = if (mergeFailed) {
            // 合并结果没存上时提示用户重试
            "识别完成，但合并结果保存失败（存储空间不足？），请重试"
        } else {
            buildBatchMessage(total, done, failed, quotaStop)
        }
    }
}
