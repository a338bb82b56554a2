/*
 * Pure helpers for the batch UI. They build a timestamped, randomly suffixed image filename,
 * return a reordered copy of a list, and compose the summary text shown after a batch ends.
 */
@file:JvmName("ClothCountViewModelKt")

package com.evberix.clothcount.ui

import java.util.UUID

/** 新保存的图片文件名：前缀_时间戳_8 位随机串.jpg。 */
fun newImageFilename(prefix: String): String =
    "${prefix}_${System.currentTimeMillis()}_" + UUID.randomUUID().toString().take(8) + ".jpg"

/** 列表纯函数式移动：把 [from] 位置的元素移到 [to]。越界或相同位置时返回原列表。 */
fun <T> List<T>.moved(from: Int, to: Int): List<T> {
    if (from !in indices || to !in indices || from == to) return this
    val toMutable = toMutableList()
    // Example: [a,b,c].moved(0,2) removes a to leave [b,c], then inserts it at index 2, giving
    // [b,c,a].
    toMutable.add(to, toMutable.removeAt(from))
    return toMutable
}

/** 批量结束后的提示文案。只列出非零的计数。 */
fun buildBatchMessage(total: Int, done: Int, failed: Int, stoppedByQuota: Boolean): String =
    if (done == total) "已完成 $total 张识别，已合并为 1 条记录存入历史"
    else {
        // Images neither done nor failed; for example, total 10, done 6 and failed 1 leave 3.
        val left = total - done - failed
        val parts = buildList {
            if (done > 0) add("已完成 $done 张")
            if (failed > 0) add("$failed 张处理失败")
            if (left > 0) add(if (stoppedByQuota) "$left 张因次数不足未处理" else "$left 张未处理")
        }
        when {
            // Checked first, so this message wins even when some images also failed.
            done == 0 && stoppedByQuota -> "识别次数已用完，本次没有可用的识别结果"
            parts.isEmpty() -> "一张都没识别成功，请检查网络或识别次数"
            done == 0 -> "${parts.joinToString("，")}，请检查网络或图片格式"
            else -> "${parts.joinToString("，")}，已识别的部分合并为 1 条记录"
        }
    }
