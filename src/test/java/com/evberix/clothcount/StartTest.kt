/*
 * Launch checks. The home screen must show its fixed labels and the guest quota. A crash on a
 * background thread must be shown once at the next start, where the save, copy and close buttons
 * each do their job and dismiss it.
 */
package com.evberix.clothcount

import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {

    @Test fun homeShowsHeaderActionsCardsAndEmptyHistory() {
        val activity = launch()
        waitForText("今日剩余 10 次")
        listOf("布卷计数", "拍照识别", "相册", "每日领取", "邀请好友", "次数明细", "历史记录", "还没有记录").forEach {
            assertTrue(it, exists(it))
        }
        assertTrue(screenshot(activity.window.decorView, "home").length() > 1000)
    }

    @Test fun crashInOneRunIsShownAtNextStartAndEachButtonWorks() {
        crash("第一次崩溃")
        launch()
        waitForText("第一次崩溃")
        assertTrue(exists("RuntimeException", substring = true))
        click("存到下载")
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已保存到 下载/clothcount-crash-"))
        click("复制")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("第一次崩溃"))
        assertFalse(exists("第一次崩溃", substring = true))
        // Closing the activity lets the second crash be picked up by a fresh launch.
        scenario!!.close()

        crash("第二次崩溃")
        launch()
        waitForText("第二次崩溃")
        click("关闭")
        assertFalse(exists("第二次崩溃", substring = true))
        // Shown once: the file is cleared when read.
        assertEquals(null, CrashHandler.readAndClear(app))
    }

    /** An uncaught exception on a thread reaches the handler the Application installed. */
    private fun crash(message: String) {
        val t = Thread { throw RuntimeException(message) }
        t.start()
        // join() returns only after the thread has died, so the uncaught exception has reached the
        // handler before the next launch.
        t.join()
    }
}
