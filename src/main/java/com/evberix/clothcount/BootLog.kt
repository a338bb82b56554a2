/*
 * Records timestamped startup stages in boot.log, in the app's external files directory or, if
 * that is null, in filesDir. Each mark or error call reads the whole file, trims it to the newest
 * lines and writes it back. reset deletes the file so it holds only the current launch. Every file
 * error is swallowed, so logging never throws into startup code.
 */
package com.evberix.clothcount

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 启动进度日志。
 *
 * 把每一个启动阶段写到 boot.log 中，只保留最近若干行，避免无限增长。
 *
 * 日志目录：
 *   - 首选 Context.getExternalFilesDir(null)
 *   - 取不到时退回内部目录 filesDir
 */
object BootLog {

    private const val FILE = "boot.log"
    /**
     * Once the file holds 400 lines, append keeps the newest 399 and adds one, so the size stays
     * at 400.
     */
    private const val MAX_LINES = 400

    /**
     * Returns null only when resolving a directory throws, and callers then skip the write.
     */
    private fun dir(context: Context): File? {
        return try {
            context.getExternalFilesDir(null) ?: context.filesDir
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Records time of day only, with millisecond precision. The date is not recorded.
     */
    private fun time(): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(Date())

    /** 在进程最早期调用：清空本次日志。 */
    fun reset(context: Context) {
        try {
            val file = File(dir(context) ?: return, FILE)
            file.delete()
        } catch (e: Throwable) {
        }
    }

    fun mark(context: Context, stage: String) {
        append(context, "${time()}  [OK]   $stage")
    }

    fun error(context: Context, stage: String, e: Throwable) {
        append(context, "${time()}  [FAIL] $stage -> ${e.javaClass.simpleName}: ${e.message}")
    }

    private fun append(context: Context, line: String) {
        try {
            val dir = dir(context) ?: return
            val file = File(dir, FILE)
            // The whole file is read on every append, so the cost grows with the file up to the
            // cap.
            val lines = if (file.exists()) file.readLines()
            else emptyList()
            // For example, with 400 existing lines, takeLast(399) plus the new line gives 400
            // lines. With 10 lines, all are kept and the file has 11.
            val tail = if (lines.size >= MAX_LINES) lines.takeLast(MAX_LINES - 1) else lines
            file.writeText((tail + line).joinToString("\n") + "\n")
        } catch (e: Throwable) {
        }
    }

    /** 设备与系统信息。 */
    fun deviceInfo(): String =
        buildString {
            append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
            append("  Android ").append(Build.VERSION.RELEASE)
            append(" (API ").append(Build.VERSION.SDK_INT).append(")")
        }
}
