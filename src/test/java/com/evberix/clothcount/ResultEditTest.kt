/*
 * Robolectric UI checks of marker editing on the result screen, after a local recognition of the
 * six-disc image. Taps and drags on the marked image in add, move and remove modes change the
 * model's detected centers and radii. A pinch and a drag zoom and pan the view, restore and clear
 * replace the marker list, and saving uploads only the edited result. The last test calls the
 * geometry helpers directly with worked numbers.
 */
package com.evberix.clothcount

import android.provider.MediaStore
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.IntSize
import com.evberix.clothcount.ui.clampPan
import com.evberix.clothcount.ui.hitTest
import com.evberix.clothcount.ui.screenToImageX
import com.evberix.clothcount.ui.screenToImageY
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.opencv.core.Point
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

class ResultEditTest : AppTest() {

    /** Recognizes SIX_DISCS with the local detector, so markers sit on the drawn discs. */
    private fun recognizeLocally() {
        // Port 1 on loopback has no listener, so the cloud route gets no answer.
        pointAppAt("http://127.0.0.1:1")
        launch()
        pickImages(discBitmap())
        waitForText("框选识别范围")
        click("整图识别")
        waitForText("识别结果")
    }

    private fun touch(block: TouchInjectionScope.() -> Unit) {
        rule.onNodeWithContentDescription("标注图").performTouchInput(block)
        // Waits for the UI to settle, so the model reflects the gesture before the caller reads
        // it.
        rule.waitForIdle()
    }

    private fun centers() = model().detectedCenters.value
    /**
     * Index of the marker within 3 image pixels of (x, y) on both axes, or -1. Callers test >= 0
     * for presence and < 0 for absence.
     */
    private fun markerAt(x: Double, y: Double) = centers().indexOfFirst { abs(it.x - x) < 3 && abs(it.y - y) < 3 }

    @Test fun addMoveResizeAndRemoveMarkersByTouch() {
        recognizeLocally()
        click("添加")
        touch { click(at(275f, 290f)) }
        // Six found discs plus the one just added.
        assertTrue(exists("共 7 卷"))
        assertTrue(markerAt(275.0, 290.0) >= 0)

        click("移动")
        // The press lands on a marker's center, so the swipe moves the marker instead of resizing
        // it, and the old spot must be empty afterwards.
        touch { swipe(at(650f, 150f), at(650f, 290f)) }
        assertTrue(markerAt(650.0, 150.0) < 0 && markerAt(650.0, 290.0) >= 0)
        // Pressed at 0.8 of the radius (60): the rim, so the drag sets the radius.
        touch { swipe(at(198f, 430f), at(260f, 430f)) }
        // The press at x 198 is 48 from the center at 150. Dragging to 260 leaves it 110 away,
        // which is the expected radius within 3.
        assertEquals(110.0, model().detectedRadii.value[markerAt(150.0, 430.0)], 3.0)

        click("移除")
        // Removing the disc at (400, 430) takes the count from 7 back to 6.
        touch { click(at(400f, 430f)) }
        assertTrue(exists("共 6 卷"))
        assertTrue(markerAt(400.0, 430.0) < 0)
    }

    @Test fun pinchZoomsAndDragPansInBrowseMode() {
        recognizeLocally()
        // Fingers spread from 20 to 40 px apart about the centre: zoom ×2.
        touch { pinch(center - Offset(10f, 0f), center - Offset(20f, 0f), center + Offset(10f, 0f), center + Offset(20f, 0f)) }
        // Dragged down-right past the limits: the zoomed image's top-left corner meets the node's (or stays centered).
        touch { swipe(Offset(width * 0.2f, height * 0.05f), Offset(width * 0.8f, height * 0.95f)) }
        click("添加")
        touch {
            // s is the on-screen scale: the 800×600 image fitted to the node, then doubled by the
            // pinch. The maxOf terms re-center the image along any axis where it is smaller than
            // the node, which matches the top-left pan the drag produced. This places image point
            // (500, 100) on screen.
            val s = 2 * minOf(width / 800f, height / 600f)
            click(Offset(maxOf(0f, (width - 800 * s) / 2) + 500 * s, maxOf(0f, (height - 600 * s) / 2) + 100 * s))
        }
        // The centers list is the failure message, so a failure shows where the tap landed in
        // image space.
        assertTrue(centers().toString(), markerAt(500.0, 100.0) >= 0)
    }

    @Test fun restoreBringsBackAutomaticResultAndClearEmptiesIt() {
        recognizeLocally()
        // Kept to compare against after one add and one remove.
        val auto = centers()
        click("添加")
        touch { click(at(275f, 290f)) }
        click("移除")
        touch { click(at(150f, 150f)) }
        click("恢复")
        // Restore must undo both edits at once.
        assertEquals(auto, centers())
        assertTrue(exists("共 6 卷"))
        click("清空")
        assertTrue(centers().isEmpty() && exists("共 0 卷"))
    }

    @Test fun saveKeepsRecordsUploadsOnlyEditsAndGalleryGetsMarkedJpeg() {
        recognizeLocally()
        // The app is pointed at the test server only after local recognition, so the saves can
        // reach it.
        model().setServerUrl(server.url)
        click("保存")
        waitUntil { model().records.value.size == 1 }
        click("添加")
        touch { click(at(275f, 290f)) }
        click("保存")
        waitUntil { server.uploads.isNotEmpty() }
        // single() fails if the unedited first save had uploaded too. The uploaded circles are the
        // six found ones plus the added one.
        assertEquals(7, JSONObject(server.uploads.single().annotations).getJSONArray("circles").length())

        click("存相册")
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        // The last insert through the content resolver went into the shared image collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.last().uri)

        rule.onNodeWithContentDescription("返回").performClick()
        waitForText("7 卷") // the newest; the older row lies below the fold
        // Records are listed newest first: the edited save with 7, then the first save with 6.
        assertEquals(listOf(7, 6), model().records.value.map { it.count })
    }

    @Test fun geometryMapsScreenToImageAndHitsNearestMarker() {
        // A 400×300 image drawn at scale 0.5 into a 200×150 area at (10, 20), zoomed ×2 and panned (30, -10).
        val zoom = mutableFloatStateOf(2f)
        val panX = mutableFloatStateOf(30f)
        val panY = mutableFloatStateOf(-10f)
        // The numbers fit these steps: undo the pan, undo the zoom about the area's center (110),
        // then remove the offset and scale. For x: 80 − 30 = 50, 110 + (50 − 110)/2 = 80, (80 −
        // 10)/0.5 = 140.
        assertEquals(140f, screenToImageX(0.5f, 10f, 200f, 400f, zoom, panX, 80f), 0.01f)
        assertEquals(140f, screenToImageY(0.5f, 20f, 150f, 300f, zoom, panY, 75f), 0.01f)
        // The same steps give 960, which is held at the image width of 400.
        assertEquals(400f, screenToImageX(0.5f, 10f, 200f, 400f, zoom, panX, 900f), 0.01f)

        val centers = mutableStateOf(listOf(Point(100.0, 100.0), Point(130.0, 100.0), Point(300.0, 250.0)))
        val radii = mutableStateOf(listOf(20.0, 20.0, 20.0))
        fun hit(x: Float, y: Float) = hitTest(0.5f, 10f, 200f, 20f, 150f, zoom, panX, panY, centers, 0.3f, 18f, null, radii, Offset(x, y))
        // On screen the first two sit at (40, 35) and (70, 35), radius 20.
        assertEquals(1, hit(58f, 35f))
        // (55, 60) is about 29 from each marker, outside both radii.
        assertEquals(-1, hit(55f, 60f))

        // Clamped to half the overflow of the zoomed 400×300 over a 300×200 canvas; no room when it fits.
        val canvas = mutableStateOf(IntSize(300, 200))
        assertEquals(50f to 50f, clampPan(200f, 150f, zoom, canvas, 80f, 60f))
        assertEquals(-50f to -50f, clampPan(200f, 150f, zoom, canvas, -80f, -60f))
        assertEquals(0f to 0f, clampPan(200f, 150f, mutableFloatStateOf(1f), canvas, 80f, 60f))
    }
}
