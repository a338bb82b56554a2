/*
 * Installs a default uncaught-exception handler. On a crash it writes a report to crash.log in
 * both the external files directory and filesDir, then passes the exception on. The report holds
 * the time, device, a fixed version string, the thread, the package name, the current boot.log,
 * and the full stack trace with causes and suppressed exceptions. readAndClear returns the first
 * stored report on the next launch and deletes every copy.
 */
package com.evberix.clothcount

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 崩溃捕获：未捕获异常时把堆栈写入应用外部私有目录和内部目录，
 * 下次启动时可读取。
 *
 * 日志目录：
 *   - 首选 Context.getExternalFilesDir(null)
 *   - 同时写入内部目录 filesDir
 */
object CrashHandler {

    private const val FILE = "crash.log"

    fun install(context: Context) {
        try {
            // 优先使用 applicationContext，取不到时使用传入的 context。
            val app = context.applicationContext ?: context
            val prev = Thread.getDefaultUncaughtExceptionHandler()
            // A Recorder is already the default handler, so wrapping it again would write each
            // crash report twice.
            if (prev is Recorder) return
            Thread.setDefaultUncaughtExceptionHandler(Recorder(app, prev))
        } catch (e: Throwable) {
        }
    }

    /** 主日志目录（外部私有目录优先；取不到时为内部目录的绝对路径）。 */
    fun logDir(context: Context): String = runCatching {
        val ext = context.getExternalFilesDir(null)
        (ext ?: context.filesDir).absolutePath
    }.getOrDefault("")

    /** 按优先级返回日志文件列表（外部私有、内部）。 */
    private fun files(context: Context): List<File> {
        // The external file comes first and the internal one second. The list has one entry when
        // getExternalFilesDir returns null.
        val list = mutableListOf<File>()
        runCatching {
            context.getExternalFilesDir(null)?.let { list.add(File(it, FILE)) }
        }
        runCatching { list.add(File(context.filesDir, FILE)) }
        return list
    }

    private class Recorder(
        private val app: Context,
        private val prev: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            // Failures while saving are swallowed, so the previous handler still receives the
            // exception. Without a previous handler, the process is killed directly.
            runCatching { save(app, t, e) }
            if (prev != null) prev.uncaughtException(t, e)
            else android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private fun save(context: Context, t: Thread, e: Throwable) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        val sb = StringBuilder()
        sb.appendLine("时间: $time")
        sb.appendLine("设备: ${BootLog.deviceInfo()}")
        sb.appendLine("版本: 1.0.0 (1)")
        sb.appendLine("线程: ${t.name}")
        sb.appendLine("包名: ${context.packageName}")
        // 附上本次启动的进度日志，随后是堆栈。
        runCatching {
            val bootFile = File(logDir(context), "boot.log")
            if (bootFile.exists()) {
                sb.appendLine()
                sb.appendLine("---- 启动进度 ----")
                sb.append(bootFile.readText())
            }
        }
        sb.appendLine()
        // A null prefix prints the top-level throwable without a label.
        appendThrowable(sb, e, null)
        val text = sb.toString()
        // Each write is guarded separately, so a failed external write still leaves the internal
        // copy.
        for (f in files(context)) {
            runCatching { f.writeText(text) }
        }
    }

    private fun appendThrowable(sb: StringBuilder, t: Throwable, prefix: String?) {
        sb.appendLine((prefix ?: "") + t.toString())
        for (el in t.stackTrace) sb.appendLine("    at $el")
        val cause = t.cause
        // Each cause is printed in full, recursively, before the suppressed exceptions of the
        // current throwable.
        if (cause != null) appendThrowable(sb, cause, "Caused by: ")
        for (sup in t.suppressed) appendThrowable(sb, sup, "Suppressed: ")
    }

    /** 读取第一份崩溃记录（无则返回 null）并删除日志文件。 */
    fun readAndClear(context: Context): String? {
        var text: String? = null
        for (f in files(context)) {
            if (!f.exists()) continue
            // Only the first file read successfully is returned. If both files exist, the external
            // text is returned and both files are deleted. If a read fails, text stays null and
            // the next file is tried.
            if (text == null) runCatching { text = f.readText() }
            runCatching { f.delete() }
        }
        return text
    }
}
