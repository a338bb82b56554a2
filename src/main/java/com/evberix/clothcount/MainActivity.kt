/*
 * On launch, installs the crash handler, takes and deletes the previous crash report, and locks
 * portrait on API 28 and above. It then initializes WxPayManager, enables edge-to-edge and sets
 * the Compose content, passing the report to ClothCountApp. Each risky step is wrapped, so a
 * failure is logged to boot.log and startup continues.
 */
package com.evberix.clothcount

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.evberix.clothcount.pay.WxPayManager
import com.evberix.clothcount.ui.ClothCountApp
import com.evberix.clothcount.ui.theme.ClothCountTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 最早期安装崩溃捕获；读取上次崩溃日志供界面展示。
        CrashHandler.install(this)
        BootLog.mark(this, "MainActivity.super.onCreate 完成")
        // The report is deleted from disk here, so it reaches the UI only on this one launch.
        val lastCrash = CrashHandler.readAndClear(this)
        BootLog.mark(this, "读取崩溃日志: ${if (lastCrash == null) "无" else "有"}")

        // Android 9.0+ 强制竖屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }.onFailure { BootLog.error(this, "设置竖屏", it) }
        }
        // 初始化微信支付 SDK
        runCatching { WxPayManager.init(applicationContext) }
            .onFailure { BootLog.error(this, "微信SDK初始化", it) }
        // This mark is written even when initialization failed, in which case a FAIL line comes
        // before it.
        BootLog.mark(this, "微信SDK初始化完成")
        // 启用 edge-to-edge 显示
        runCatching { enableEdgeToEdge() }
            .onFailure { BootLog.error(this, "enableEdgeToEdge", it) }

        BootLog.mark(this, "开始渲染界面")
        setContent {
            ClothCountTheme {
                ClothCountApp(crashLog = lastCrash)
            }
        }
        BootLog.mark(this, "界面渲染已提交")
    }
}
