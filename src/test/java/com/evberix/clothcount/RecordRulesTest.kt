/*
 * Unit checks for the record helpers and the database upgrade. The centers serializer and parser
 * must round-trip, and they must reject bad text as a whole. annotationsChanged must treat
 * reordered or nearly equal marker sets as unchanged. A version-1 table must open through
 * ClothCountDatabase with its row intact and the newer columns at their defaults.
 */
package com.evberix.clothcount

import android.database.sqlite.SQLiteDatabase
import com.evberix.clothcount.data.ClothCountDatabase
import com.evberix.clothcount.data.ClothRecord
import com.evberix.clothcount.data.annotationsChanged
import com.evberix.clothcount.data.parseCenters
import com.evberix.clothcount.data.serializeCenters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.opencv.core.Point

class RecordRulesTest : AppTest() {

    @Test fun centersRoundTripAndBadInputGivesEmptyLists() {
        val centers = listOf(Point(1.5, 2.0), Point(300.25, 40.0))
        // A missing radius is written as 0.0.
        assertEquals(centers to listOf(12.5, 0.0), parseCenters(serializeCenters(centers, listOf(12.5))))
        // Malformed input, including a partly good array, gives nothing rather than part.
        listOf(null, "", "  ", "not json", "{}", "[[1,2]]", "[[1,2,3],[\"x\",2,3]]").forEach {
            // The input string is the assertion message, so a failure names the case that was not
            // rejected.
            assertEquals(it, emptyList<Point>() to emptyList<Double>(), parseCenters(it))
        }
    }

    @Test fun annotationsChangedIgnoresOrderAndTinyDifferences() {
        val c = listOf(Point(10.0, 20.0), Point(50.0, 20.0), Point(10.0, 80.0))
        val r = listOf(5.0, 6.0, 7.0)
        assertFalse(annotationsChanged(c.reversed(), r.reversed(), c, r))
        // A shift of 1e-7 on each axis must count as equal. A 0.001 move of one y, or a 0.01
        // change in one radius (next lines), must count as a change.
        assertFalse(annotationsChanged(c.map { Point(it.x + 1e-7, it.y - 1e-7) }, r, c, r))
        assertTrue(annotationsChanged(listOf(Point(10.0, 20.001)) + c.drop(1), r, c, r))
        assertTrue(annotationsChanged(c, listOf(5.0, 6.0, 7.01), c, r))
        // A missing marker counts as a change even though every remaining pair matches.
        assertTrue(annotationsChanged(c.drop(1), r.drop(1), c, r))
    }

    @Test fun version1DatabaseMigratesToVersion4KeepingRows() {
        // Removes any database left by an earlier test, so the hand-built version-1 file is the
        // one that gets opened.
        app.deleteDatabase("cloth_count.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cloth_count.db").apply { parentFile!!.mkdirs() }, null).apply {
            execSQL(
                "CREATE TABLE cloth_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, imagePath TEXT NOT NULL, " +
                    "markedPath TEXT, count INTEGER NOT NULL, rawCount INTEGER NOT NULL, createdAt INTEGER NOT NULL, memo TEXT NOT NULL)"
            )
            execSQL("INSERT INTO cloth_record VALUES (7, '/a.jpg', '/b.jpg', 5, 4, 1700000000000, '旧备注')")
            // Setting the user_version to 1 makes the database layer see an old schema and upgrade
            // it on the next open.
            version = 1
            close()
        }
        val rows = runBlocking { ClothCountDatabase.getInstance(app).clothRecordDao().getAllRecords() }
        // The seven old columns come back unchanged, and the newer columns read as an empty
        // string, null and 0.
        assertEquals(listOf(ClothRecord(7, "/a.jpg", "/b.jpg", 5, 4, 1700000000000, "旧备注", "", null, 0)), rows)
    }
}
