/*
 * Installs the crash handler in attachBaseContext and again in onCreate. The second call returns
 * early because a Recorder is already in place. Then boot.log is cleared and the first stage is
 * recorded.
 */
package com.evberix.clothcount

import android.app.Application
import android.content.Context

/**
 * 自定义 Application：进程最早期安装崩溃捕获，并记录启动起点。
 * 未捕获的异常会写入崩溃文件，便于排查闪退问题。
 */
class ClothCountApplication : Application() {

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // 在 attachBaseContext 就安装崩溃捕获，兜住启动期崩溃。
        CrashHandler.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        CrashHandler.install(this)
        BootLog.reset(this)
        BootLog.mark(this, "Application.onCreate")
    }
}
