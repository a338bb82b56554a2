/*
 * Checks the pure rules of batch recognition: the summary message chosen from a batch's counts,
 * list reordering, collage grid and canvas sizes, mapping of per-photo centres into collage
 * coordinates, and channel merging. The collage cases cross-check each other, because centres
 * mapped by mapCentersToCollage must land back in their own tile under countPerTile.
 */
package com.evberix.clothcount

import com.evberix.clothcount.data.mergeChannel
import com.evberix.clothcount.opencv.BatchCollage
import com.evberix.clothcount.ui.buildBatchMessage
import com.evberix.clothcount.ui.moved
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.opencv.core.Point

class BatchRulesTest {

    @Test fun batchMessageNamesOnlyNonZeroCountsPerOutcome() {
        // The arguments read as total, done, failed and a quota-stop flag. The unprocessed share
        // is whatever is left, so (4, 1, 1, false) reports 2 unprocessed; with the flag set, that
        // remainder is put down to the quota instead.
        assertEquals("已完成 4 张识别，已合并为 1 条记录存入历史", buildBatchMessage(4, 4, 0, false))
        assertEquals("已完成 1 张，1 张处理失败，2 张未处理，已识别的部分合并为 1 条记录", buildBatchMessage(4, 1, 1, false))
        assertEquals("已完成 2 张，2 张因次数不足未处理，已识别的部分合并为 1 条记录", buildBatchMessage(4, 2, 0, true))
        // With nothing done, the quota flag takes precedence and the failure count goes
        // unmentioned.
        assertEquals("识别次数已用完，本次没有可用的识别结果", buildBatchMessage(3, 0, 1, true))
        assertEquals("3 张处理失败，请检查网络或图片格式", buildBatchMessage(3, 0, 3, false))
    }

    @Test fun movedPutsTheItemAtTheTargetIndexAndIgnoresBadIndexes() {
        val l = listOf("a", "b", "c")
        assertEquals(listOf("b", "c", "a"), l.moved(0, 2))
        assertEquals(listOf("c", "a", "b"), l.moved(2, 0))
        assertEquals(listOf("b", "a", "c"), l.moved(1, 0))
        // A negative source, a target past the end and a move onto itself all return the same list
        // instance, which assertSame checks rather than mere equality.
        listOf(-1 to 0, 0 to 3, 1 to 1).forEach { (f, t) -> assertSame(l, l.moved(f, t)) }
    }

    @Test fun collageGridSizesAndCenterMappingAgreeWithPerTileCounts() {
        // The expected columns equal the rounded-up square root of the count, with at least one,
        // and rows are the count divided by columns, rounded up: 10 photos give 4 columns and 3
        // rows.
        assertEquals(listOf(1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 4), (0..10).map { BatchCollage.gridColumns(it) })
        assertEquals(listOf(0, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3), (0..10).map { BatchCollage.gridRows(it) })
        // Each extra column or row adds 736 px, one tile plus one gap: widths 752, 1488, 2224 and
        // heights 882, 1618.
        assertEquals(752 to 882, BatchCollage.canvasWidth(1) to BatchCollage.canvasHeight(1))
        assertEquals(1488 to 1618, BatchCollage.canvasWidth(4) to BatchCollage.canvasHeight(4))
        assertEquals(2224 to 1618, BatchCollage.canvasWidth(5) to BatchCollage.canvasHeight(5))

        // Tile 3 of 4 sits bottom right; an 800×600 photo is scaled by 0.9 and centred 90 px down.
        val (pts, r) = BatchCollage.mapCentersToCollage(3, 4, listOf(Point(400.0, 300.0), Point(0.0, 0.0)), listOf(50.0), 800, 600)
        // Traced: tile 3's origin is (752, 882), so (0, 0) maps to (752, 972) after the 90 px
        // offset, and (400, 300) gains 360 and 270 to reach (1112, 1242); the radius 50 becomes
        // 45.
        listOf(1112.0, 1242.0, 752.0, 972.0, 45.0, 0.0).zip(pts.flatMap { listOf(it.x, it.y) } + r).forEach { (e, a) -> assertEquals(e, a, 1e-3) }

        // Each mapped photo counts in its own tile; points in no tile (an empty slot, past the last column or row) count nowhere.
        val all = (0 until 3).flatMap { i ->
            BatchCollage.mapCentersToCollage(i, 3, List(i + 1) { Point(100.0 + 50 * it, 200.0) }, emptyList(), 800, 600).first
        }
        // With three photos in two columns, (1000, 1000) falls in the empty fourth slot, x 1500
        // lies past the 1488 px width, and y 1700 lies past the 1618 px height.
        val stray = listOf(Point(1000.0, 1000.0), Point(1500.0, 300.0), Point(300.0, 1700.0))
        assertArrayEquals(intArrayOf(1, 2, 3), BatchCollage.countPerTile(all + stray, 3))
    }

    @Test fun mergeChannelIgnoresBlanksAndMixesDistinctChannels() {
        assertEquals("", mergeChannel(listOf("", " ")))
        // Values are trimmed before comparing, so " local " counts as the same channel and blanks
        // are skipped.
        assertEquals("local", mergeChannel(listOf("local", " local ", "")))
        assertEquals("mixed", mergeChannel(listOf("local", "cloud")))
    }
}
