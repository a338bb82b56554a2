package com.evberix.clothcount

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import clothserver.ClothServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import java.io.File

/**
 * The README's start (not part of the test run): Robolectric is the Android host here. Starts the
 * server stand-in on loopback (-Dserver.port, default a free port), points the app's server_url
 * setting at it, launches MainActivity as the launcher would, lets Home settle, and draws the
 * screen to target/start/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class AppStart {
    @Test fun start() {
        // Port "0" binds any free port; server.url carries whichever port was bound.
        val server = ClothServer(System.getProperty("server.port", "0").toInt()).start()
        val app = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so the address is stored before MainActivity starts and
        // reads it.
        app.getSharedPreferences("cloth_settings", Context.MODE_PRIVATE).edit().putString("server_url", server.url).commit()
        // The loop below idles the main looper twenty times, 100 ms apart (about 2 s), so work
        // Home posts back to the main thread lands before drawing.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The decor view must be laid out by now: a zero width or height makes
                // createBitmap throw.
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val out = File("target/start/home.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                System.err.println("ClothCount started against ${server.url}; Home drawn to ${out.absolutePath}")
            }
        }
        server.stop()
    }
}
