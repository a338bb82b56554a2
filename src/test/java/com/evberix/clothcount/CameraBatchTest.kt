/*
 * Drives photo capture and gallery picking for batch recognition through the Compose UI, answering
 * each camera or picker request the app starts with generated JPEGs of dark discs. pick and
 * capture take the activity the app most recently started for result and feed a result back, so
 * each must follow the click that opens the picker or camera. The tests follow a batch from
 * selection through reordering and removal to one merged history record with its marked collage,
 * and check that a quota stop keeps the photos already recognized.
 */
package com.evberix.clothcount

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.evberix.clothcount.data.ClothCountDatabase
import com.evberix.clothcount.opencv.BatchCollage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class CameraBatchTest : AppTest() {
    override val guestLimit = 1  // the cloud batch of two stops after one photo

    /** Answers the picker the app just opened with JPEGs of the first k discs, one per k. */
    private fun pick(vararg discs: Int) {
        // Photo k holds k discs, so later counts reveal which photos were kept and in what order.
        val uris = discs.map { k ->
            Uri.fromFile(File(app.cacheDir, "pick$k.jpg").apply { writeBytes(jpegBytes(discBitmap(SIX_DISCS.take(k)))) })
        }
        // A multi-select result travels as ClipData, which is built from the first uri and then
        // extended with the rest.
        val clip = ClipData("p", arrayOf("image/jpeg"), ClipData.Item(uris[0])).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        val req = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(req.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        rule.waitForIdle()
    }

    private fun capture() {
        // More than one node carries this exact text; only one of them is clickable.
        rule.onAllNodesWithText("拍照").filterToOne(hasClickAction()).performClick()
        val req = shadowOf(activity()).nextStartedActivityForResult
        // The app supplies the output uri; the test writes the JPEG there as a camera would, and
        // the result intent itself carries nothing.
        val uri = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(jpegBytes(discBitmap())) }
        shadowOf(activity()).receiveResult(req.intent, Activity.RESULT_OK, Intent())
        rule.waitForIdle()
    }

    /** Clicks an icon button of the BatchEdit row titled "第 row 张" (the list's node order is not its shown order). */
    private fun icon(description: String, row: Int) {
        rule.onNode(hasContentDescription(description) and hasAnySibling(hasText("第 $row 张"))).performClick()
        rule.waitForIdle()
    }

    @Test fun cameraCountsCapturesOneGoesToCropTwoToBatchEdit() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        click("拍照识别")
        assertTrue(exists("0 / 4"))
        capture()
        waitForText("1 / 4")
        click("完成拍摄，去识别")
        waitForText("框选识别范围")
        activity().onBackPressedDispatcher.onBackPressed()
        // Backing out of the crop screen and starting again resets the counter, so two captures
        // read 2 / 4, not 3 / 4.
        click("拍照识别")
        capture()
        capture()
        waitForText("2 / 4")
        click("完成拍摄，去识别")
        waitForText("调整批量图片")
        assertTrue(exists("第 2 张") && !exists("第 3 张"))
    }

    @Test fun galleryBatchIsEditedThenMergedInEditOrderIntoOneCollageRecord() {
        // An unreachable server leaves recognition to the local detector, which is why the
        // record's channel is checked as local below.
        pointAppAt("http://127.0.0.1:1")
        launch()
        click("相册")
        pick(1, 2, 3, 4, 5, 6)
        waitForText("调整批量图片")
        assertEquals("一次最多识别 4 张，已取前 4 张，多出的 2 张未处理", ShadowToast.getTextOfLatestToast())
        assertTrue(exists("已选 4 / 4 张", substring = true))
        icon("下移", 1)  // 2, 1, 3, 4
        icon("上移", 3)  // 2, 3, 1, 4
        icon("移除", 3)  // 2, 3, 4
        click("相册添加")
        // Three photos remain, so only the five-disc photo fits; the batch becomes the 2, 3, 4 and
        // 5 disc photos.
        pick(5, 6)
        assertEquals("一次最多 4 张，多出的 1 张未添加", ShadowToast.getTextOfLatestToast())
        click("开始识别")
        assertTrue(exists("批量识别"))
        waitForText("已完成 4 张识别，已合并为 1 条记录存入历史", 60_000)
        // 14 is 2 + 3 + 4 + 5, the discs of the four kept photos.
        assertTrue(exists("共 14 卷") && exists("来自 4 张照片"))
        click("查看结果")
        waitForText("记录详情")
        waitUntil { model().viewingImage.value != null }
        val m = model()
        assertEquals(4, m.viewingPhotoCount.value)
        assertEquals("local", m.viewingChannel.value)
        // The per-tile counts come out in edit order, so the collage was laid out in the order set
        // on the edit screen.
        assertArrayEquals(intArrayOf(2, 3, 4, 5), BatchCollage.countPerTile(m.viewingCenters.value, 4))
        assertEquals(BatchCollage.canvasWidth(4), m.viewingImage.value!!.width)
        assertEquals(BatchCollage.canvasHeight(4), m.viewingImage.value!!.height)

        val rec = runBlocking { ClothCountDatabase.getInstance(app).clothRecordDao().getById(m.viewingRecordId.value!!)!! }
        assertEquals(4, rec.photoCount)
        assertEquals("local", rec.channel)
        assertEquals(14, rec.count)
        // The marked collage: a dark badge in each tile's corner, a purple-tinted circle on each dark disc.
        val marked = BitmapFactory.decodeFile(rec.markedPath)
        val (g, t) = BatchCollage.GAP to BatchCollage.TILE
        for (i in 0 until 4) {
            // Checks a pixel 24 px inside each tile's top-left corner, using the collage's tile
            // layout: column i % 2, row i / 2.
            assertTrue("badge $i", Color.red(marked.getPixel(g + (i % 2) * (t + g) + 24, BatchCollage.HEADER + g + (i / 2) * (t + g) + 24)) < 100)
        }
        m.viewingCenters.value.forEachIndexed { i, c ->
            val px = marked.getPixel(c.x.toInt(), (c.y + m.viewingRadii.value[i] * 0.8).toInt())
            assertTrue("circle $i", Color.red(px) > Color.green(px) + 20)
        }
    }

    @Test fun quotaStopMidBatchKeepsWhatWasDone() {
        launch()
        waitForText("今日剩余 1 次")
        click("相册")
        pick(3, 4)
        waitForText("剩余 1 次，不足以识别全部 2 张，超出部分不处理")
        click("开始识别")
        // With one guest credit, the first photo is recognized and the second is stopped, yet a
        // record is still saved.
        waitForText("已完成 1 张，1 张因次数不足未处理，已识别的部分合并为 1 条记录", 60_000)
        assertTrue(exists("来自 1 张照片"))
        val id = model().batchRecordId.value!!
        val rec = runBlocking { ClothCountDatabase.getInstance(app).clothRecordDao().getById(id)!! }
        assertEquals(1, rec.photoCount)
        // The reachable test server handled that photo, so the record's channel is cloud.
        assertEquals("cloud", rec.channel)
        click("返回主屏")
        waitForText("拍照识别")
        assertFalse(exists("返回主屏"))
    }
}
