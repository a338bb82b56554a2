/*
 * Tests single-image recognition, from choosing the picture through marking a crop polygon by taps
 * to the result screen. It covers cloud and local detection and the quota-exhausted paths for a
 * guest and for a user. Two cases call ClothCircleDetector directly: one checks which drawn
 * circles it keeps and that it reports them at the input image's scale, the other how sortIntoRows
 * groups centres into reading order.
 */
package com.evberix.clothcount

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import clothserver.ClothServer
import com.evberix.clothcount.account.AccountManager
import com.evberix.clothcount.network.CloudDetectClient
import com.evberix.clothcount.opencv.ClothCircleDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.opencv.core.Point
import kotlin.math.abs

class RecognitionTest : AppTest() {

    private fun pick() {
        pickImages(discBitmap())
        waitForText("框选识别范围")
    }

    /**
     * Taps are given in the image node's own coordinates, one click per point.
     */
    private fun tap(vararg points: Pair<Float, Float>) =
        rule.onNodeWithContentDescription("待识别图片").performTouchInput { points.forEach { (x, y) -> click(at(x, y)) } }

    private fun recognize(button: String) {
        click(button)
        waitForText("识别结果")
    }

    private fun assertNear(expected: List<Triple<Float, Float, Float>>, actual: List<Point>, tol: Float = 4f) {
        assertEquals(expected.size, actual.size)
        // Only x and y are compared; the third value of each triple is ignored here.
        expected.zip(actual).forEach { (e, p) -> assertTrue("$p vs $e", abs(p.x - e.first) < tol && abs(p.y - e.second) < tol) }
    }

    @Test fun cloudResultShowsServerCountAndWholeImageIgnoresCorners() {
        launch()
        pick()
        // Three corners are marked, but whole-image recognition ignores them and still counts all
        // six discs.
        tap(30f to 30f, 770f to 30f, 770f to 280f)
        recognize("整图识别")
        assertTrue(exists("共 6 卷"))
        assertTrue(exists("云端识别"))
    }

    @Test fun withoutServerLocalDetectorNumbersDiscsInReadingOrder() {
        pointAppAt("http://127.0.0.1:1")
        launch()
        pick()
        recognize("整图识别")
        assertTrue(exists("本地识别"))
        assertTrue(exists("共 6 卷"))
        // The local detector's centres match SIX_DISCS in order, within 4 px.
        assertNear(SIX_DISCS, model().detectedCenters.value)
    }

    @Test fun polygonCropMasksOutDiscsOutsideIt() {
        launch()
        pick()
        // The fourth corner would take in the bottom middle disc; it is undone.
        tap(30f to 30f, 770f to 30f, 770f to 280f, 400f to 590f)
        click("撤销")
        // The corners now form a rectangle across the top, and three discs are counted inside it.
        tap(30f to 280f)
        recognize("框选识别")
        assertTrue(exists("共 3 卷"))
    }

    @Test fun quotaUsedUpReturnsHomeWithLoginForGuestAndPurchaseForUser() {
        server.stop()
        // A server that allows one guest recognition a day.
        server = ClothServer(0, 1).start()
        pointAppAt(server.url)
        launch()
        waitForText("今日剩余 1 次")
        // Spends the single guest credit under the app's device id, so the app's own attempt finds
        // none left.
        CloudDetectClient.detect(server.url, discBitmap(), null, AccountManager.deviceId(app))
        pick()
        click("整图识别")
        waitForText("识别次数已用完，登录后可每日领取、邀请好友或购买")
        assertTrue(exists("登录 / 注册"))
        assertTrue(exists("拍照识别"))
        scenario!!.close()

        val token = CloudDetectClient.register(server.url, "13800000011", "pw").token!!
        AccountManager.saveLogin(app, token, "13800000011")
        launch()
        waitForText("剩余 10 次")
        // Ten blank detections spend the user's 10 credits.
        repeat(10) { CloudDetectClient.detect(server.url, discBitmap(emptyList(), 64, 64), token) }
        pick()
        click("整图识别")
        waitForText("购买识别次数")
    }

    @Test fun detectorKeepsStrongRollsOnlyInOriginalCoordinates() {
        for (k in listOf(1f, 2.5f)) { // 2000 px wide: detected at 1600, mapped back
            val bmp = discBitmap(emptyList(), (800 * k).toInt(), (600 * k).toInt())
            Canvas(bmp).apply {
                scale(k, k)
                // The three dark rolls of gray 45 should be kept; the mid-gray patch and the faint
                // gray-205 circle should not.
                listOf(180f to 130f, 420f to 60f, 700f to 60f).forEach { (x, r) -> drawCircle(x, 300f, r, paint(45)) }
                drawCircle(150f, 280f, 40f, paint(120)) // a patch inside the big roll
                drawCircle(560f, 300f, 60f, paint(205)) // a faint circle beside strong ones
            }
            val found = ClothCircleDetector.detectClothCircles(bmp)
            // The expected centres scale with k, and so does the tolerance.
            assertNear(listOf(180f, 420f, 700f).map { Triple(it * k, 300 * k, 0f) }, found.centers, 4 * k)
            listOf(130.0, 60.0, 60.0).zip(found.radii).forEach { (r, f) -> assertEquals(r * k, f, 4.0 * k) }
        }
    }

    @Test fun sortIntoRowsReadsRowsTopToBottomThenLeftToRight() {
        // Median diameter 80: a point joins a row within 60 px of the row's mean y.
        val (centers, radii) = ClothCircleDetector.sortIntoRows(
            listOf(Point(300.0, 215.0), Point(200.0, 105.0), Point(100.0, 150.0), Point(100.0, 220.0), Point(300.0, 90.0)),
            listOf(38.0, 39.0, 40.0, 41.0, 42.0),
        )
        // The expected rows fit that rule taken in y order: 105 and 150 stay within 60 of the
        // running mean (150 is 52.5 from 97.5), while 215 is 100 from 115 and starts the second
        // row; each row then reads by x.
        assertEquals(listOf(Point(100.0, 150.0), Point(200.0, 105.0), Point(300.0, 90.0), Point(100.0, 220.0), Point(300.0, 215.0)), centers)
        // The radii follow their points through the reordering.
        assertEquals(listOf(40.0, 39.0, 42.0, 41.0, 38.0), radii)
    }

    private fun paint(gray: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(gray, gray, gray) }
}
