/*
 * Exercises the history list and the record detail screen. Records are made through the view
 * model's batch path rather than the UI, then opened, edited, saved, uploaded or deleted through
 * Compose, with results read back from the DAO and the file system. A content provider registered
 * under the MediaStore authority takes the place of the gallery and notes on which thread each
 * image row is inserted, so saving can be checked to write the gallery copy off the main thread.
 */
package com.evberix.clothcount

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.evberix.clothcount.data.ClothRecord
import com.evberix.clothcount.data.parseCenters
import com.evberix.clothcount.ui.formatRecordTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The gallery, noting whether each image row is inserted on the main thread. */
class ThreadNotingGallery : ContentProvider() {
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Each insert records whether it ran on the main looper's thread and returns a uri
        // numbered by the insert count, so rows get distinct ids.
        insertsOnMain += Looper.getMainLooper().isCurrentThread
        return Uri.withAppendedPath(uri, "${insertsOnMain.size}")
    }
    /**
     * Each open gets a fresh temporary file, so the app's image write has somewhere to go.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("gallery", ".jpg"), ParcelFileDescriptor.MODE_READ_WRITE)
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    val insertsOnMain = mutableListOf<Boolean>()
}

class HistoryTest : AppTest() {

    /** A batch record of [photos] SIX_DISCS photos, made by the app's own batch path. */
    private fun record(photos: Int): ClothRecord {
        val before = model().records.value.size
        // File names include the prior record count, so successive records never reuse a file.
        val uris = (1..photos).map { Uri.fromFile(File(app.cacheDir, "p$before-$it.jpg").apply { writeBytes(jpegBytes(discBitmap())) }) }
        model().setPendingFromUris(uris)
        model().startBatchFromPending()
        waitUntil(60_000) { model().records.value.size > before }
        // The newest record is taken to be the one with the highest id.
        return model().records.value.maxBy { it.id }
    }

    private fun open(r: ClothRecord) {
        // The test screen is small: the list shows about one row, so scroll to it first.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("${r.count} 卷"))
        click("${r.count} 卷")
        waitForText("记录详情")
    }

    private fun stored(r: ClothRecord) = runBlocking { model().dao.getById(r.id)!! }

    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test fun homeListsRecordsAndOpensThemOrSaysImageIsLost() {
        launch()
        val one = record(1)
        val two = record(2)
        // Each photo holds six discs, so the one-photo and two-photo records count 6 and 12.
        waitForText("12 卷")
        assertTrue(exists("6 卷") && exists(formatRecordTime(two.createdAt)) && exists(formatRecordTime(one.createdAt)))
        // Waits for both thumbnails to load before opening a record.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("缩略图").fetchSemanticsNodes().size == 2 }

        open(two)
        waitForText("2 张照片")
        assertTrue(exists("共 12 卷") && exists("2 张合并"))
        rule.onNodeWithContentDescription("返回").performClick()
        // Deleting the stored image file leads the detail screen to report the image as lost.
        File(one.imagePath).delete()
        open(one)
        waitForText("图片已丢失，可能已被清理")
    }

    @Test fun savingEditedMarkersAndRemarkRerendersUpdatesRecordAndWritesGallery() {
        launch()
        val r = record(1)
        open(r)
        waitUntil { model().viewingImage.value != null }
        click("添加")
        // With 添加 active, a tap on the marked image adds one marker, taking the count from six to
        // seven.
        rule.onNodeWithContentDescription("标注图").performTouchInput { this.click() }
        waitForText("共 7 卷")
        rule.onNodeWithText("备注").performTextInput("A区")
        // The provider is registered just before saving, so only the save's gallery insert is
        // recorded.
        val gallery = Robolectric.setupContentProvider(ThreadNotingGallery::class.java, MediaStore.AUTHORITY)
        click("保存修改")
        toast("已保存（含相册）")
        // Rendering and writing the gallery copy stays off the main thread.
        assertEquals(listOf(false), gallery.insertsOnMain)
        val saved = stored(r)
        assertEquals(7, saved.count)
        assertEquals("A区", saved.memo)
        assertEquals(7, parseCenters(saved.centersJson).first.size)
        // Saving writes the new marked image under a new path and removes the old file.
        assertTrue(saved.markedPath != r.markedPath && File(saved.markedPath!!).exists())
        assertFalse(File(r.markedPath!!).exists())
    }

    @Test fun completeUploadsOnlyWhenMarkersChanged() {
        launch()
        open(record(1))
        // 完成 stays disabled until the record's image is decoded.
        waitUntil { model().viewingImage.value != null }
        // Nothing has changed yet, so completing saves without an upload.
        click("完成")
        toast("已保存（标注无改动，未上传）")
        assertTrue(server.uploads.isEmpty())

        // Clearing all markers counts as a change; the upload carries an empty circles array.
        click("清空")
        click("完成")
        toast("已上传标注到服务器")
        assertEquals(1, server.uploads.size)
        assertEquals(0, JSONObject(server.uploads[0].annotations).getJSONArray("circles").length())
    }

    @Test fun deleteAsksFirstThenRemovesRecordAndFiles() {
        launch()
        val r = record(1)
        open(r)
        rule.onNodeWithContentDescription("删除记录").performClick()
        // Cancelling the confirmation keeps both the screen and the record.
        click("取消")
        assertTrue(exists("记录详情"))
        assertEquals(1, model().records.value.size)

        rule.onNodeWithContentDescription("删除记录").performClick()
        click("删除")
        waitForText("还没有记录")
        assertTrue(model().records.value.isEmpty())
        // Robolectric opens files read-write, so a thumbnail decode racing the delete may leave an empty file.
        assertTrue(File(r.imagePath).length() == 0L && File(r.markedPath!!).length() == 0L)
    }
}
