package com.evberix.clothcount

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import clothserver.ClothServer
import com.evberix.clothcount.data.ClothCountDatabase
import com.evberix.clothcount.ui.ClothCountViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Discs (x, y, r) drawn dark on a light 800×600 ground: two rows of three. */
val SIX_DISCS = listOf(
    Triple(150f, 150f, 50f), Triple(400f, 150f, 55f), Triple(650f, 150f, 45f),
    Triple(150f, 430f, 60f), Triple(400f, 430f, 50f), Triple(650f, 430f, 40f),
)

/**
 * Defaults give the 800×600 picture that at() and the collage checks assume; each photo holds six
 * discs, so one photo reads as 6 卷.
 */
fun discBitmap(discs: List<Triple<Float, Float, Float>> = SIX_DISCS, w: Int = 800, h: Int = 600): Bitmap {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(Color.rgb(235, 235, 230))
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(40, 40, 50) }
    discs.forEach { (x, y, r) -> c.drawCircle(x, y, r, p) }
    return bmp
}

/**
 * Every picked or captured photo reaches the app as these quality-92 JPEG bytes, so it counts
 * compressed edges, not exact pixels.
 */
fun jpegBytes(bmp: Bitmap): ByteArray =
    java.io.ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()

/** Node point of image point (x, y) when a w×h image is fitted and centered in the node. */
fun TouchInjectionScope.at(x: Float, y: Float, w: Int = 800, h: Int = 600): Offset {
    // Fit scale is the smaller ratio. A 400×600 node gives s = min(0.5, 1.0) = 0.5, so the image
    // fills 400×300 and sits 150 px down; image point (400, 300) maps to (200, 300).
    val s = minOf(width / w.toFloat(), height / h.toFloat())
    return Offset((width - w * s) / 2 + x * s, (height - h * s) / 2 + y * s)
}

/** Launches MainActivity as a user would, against a fresh server stand-in set in the app's server_url. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The empty rule starts no activity, so each test can set the server address before launch().
     */
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: ClothServer
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    open val guestLimit = 10

    @Before fun startServer() {
        // The database is a process-wide singleton; each test gets its own files, so drop the old one.
        val field = ClothCountDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as? ClothCountDatabase)?.close()
        // Cleared so the next getInstance opens a new database. This reflection depends on the
        // field being named INSTANCE.
        field.set(null, null)
        // Port 0 gives each test its own free port and a server with fresh state.
        server = ClothServer(0, guestLimit).start()
        pointAppAt(server.url)
    }

    @After fun stopServer() {
        // scenario stays null when a test never launched.
        scenario?.close()
        server.stop()
    }

    fun pointAppAt(url: String) {
        app.getSharedPreferences("cloth_settings", Context.MODE_PRIVATE).edit().putString("server_url", url).commit()
    }

    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets the first composition settle before activity() reads the activity.
        rule.waitForIdle()
        return activity()
    }

    fun activity(): MainActivity {
        var a: MainActivity? = null
        // onActivity runs the block on the main thread before returning, so a is set by the next
        // line.
        scenario!!.onActivity { a = it }
        return a!!
    }

    /**
     * Keyed to the activity's ViewModelStore, so this is the instance the screens use, not a new
     * one.
     */
    fun model(): ClothCountViewModel = ViewModelProvider(activity())[ClothCountViewModel::class.java]

    fun waitForText(text: String, timeoutMs: Long = 15_000) = rule.waitUntil(timeoutMs) {
        // Substring match: a text shown inside a longer line still counts.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for a condition that no node shows (a toast, the database): idles the main looper between checks. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs) { rule.waitForIdle(); condition() }

    /**
     * Exact match; fails when no node or several nodes carry the text.
     */
    fun click(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Clicks Home's "相册" and answers the picker with the images, written as JPEG files into the cache. */
    fun pickImages(vararg images: Bitmap) {
        click("相册")
        // Files are named pick0.jpg, pick1.jpg and so on; a later call overwrites the same names.
        val uris = images.mapIndexed { i, b -> Uri.fromFile(File(app.cacheDir, "pick$i.jpg").apply { writeBytes(jpegBytes(b)) }) }
        val data = Intent().setData(uris[0])
        // One image travels only in data. Several also go in clipData, whose first item repeats
        // the URI in data.
        if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        val a = shadowOf(activity())
        // Answers the request the 相册 click started; this fails if no activity was started for a
        // result.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    /** Draws a window's decor view (the activity's or a dialog's) to a PNG under target/. */
    fun screenshot(view: View, name: String): File {
        // The view must already be laid out; a zero size makes createBitmap throw.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return File("target/screenshots/$name.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
