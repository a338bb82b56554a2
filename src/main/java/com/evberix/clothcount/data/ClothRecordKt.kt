/*
 * Converts circle centers and radii to and from a JSON array of [x, y, radius] triples. It also
 * checks whether an edited set differs from the saved one regardless of order, and merges channel
 * labels into a single label.
 */
@file:JvmName("ClothRecordKt")

package com.evberix.clothcount.data

import org.json.JSONArray
import org.opencv.core.Point

fun serializeCenters(centers: List<Point>, radii: List<Double>): String {
    val array = JSONArray()
    centers.forEachIndexed { index, point ->
        val item = JSONArray().apply {
            put(point.x)
            put(point.y)
            // A center with no matching radius is stored with radius 0.0, so there is always one
            // triple per center.
            put(radii.getOrNull(index) ?: 0.0)
        }
        array.put(item)
    }
    return array.toString()
}

fun parseCenters(json: String?): Pair<List<Point>, List<Double>> {
    // Null, blank or malformed JSON all give two empty lists instead of an error.
    if (json.isNullOrBlank()) return emptyList<Point>() to emptyList()
    return try {
        val array = JSONArray(json)
        val centers = mutableListOf<Point>()
        val radii = mutableListOf<Double>()
        for (i in 0 until array.length()) {
            val item = array.getJSONArray(i)
            centers.add(Point(item.getDouble(0), item.getDouble(1)))
            radii.add(item.getDouble(2))
        }
        centers to radii
    } catch (_: Exception) {
        emptyList<Point>() to emptyList()
    }
}

fun restoreCentersSnapshot(
    originalCenters: List<Point>,
    originalRadii: List<Double>
): Pair<List<Point>, List<Double>> = originalCenters.toList() to originalRadii.toList()

fun annotationsChanged(
    currentCenters: List<Point>,
    currentRadii: List<Double>,
    originalCenters: List<Point>,
    originalRadii: List<Double>
): Boolean {
    if (currentCenters.size != originalCenters.size) return true

    // Each center is paired with its radius and the triples are sorted, so order does not matter:
    // [(5,5,2),(1,1,3)] matches [(1,1,3),(5,5,2)].
    val currentKeys = currentCenters.mapIndexed { index, point ->
        Triple(point.x, point.y, currentRadii.getOrElse(index) { 0.0 })
    }.sortedWith(compareBy<Triple<Double, Double, Double>>({ it.first }, { it.second }, { it.third }))

    val originalKeys = originalCenters.mapIndexed { index, point ->
        Triple(point.x, point.y, originalRadii.getOrElse(index) { 0.0 })
    }.sortedWith(compareBy<Triple<Double, Double, Double>>({ it.first }, { it.second }, { it.third }))

    for (i in currentKeys.indices) {
        // Values within 1e-6 count as equal, which absorbs tiny floating-point drift.
        if (kotlin.math.abs(currentKeys[i].first - originalKeys[i].first) > 1e-6) return true
        if (kotlin.math.abs(currentKeys[i].second - originalKeys[i].second) > 1e-6) return true
        if (kotlin.math.abs(currentKeys[i].third - originalKeys[i].third) > 1e-6) return true
    }
    return false
}

fun mergeChannel(channels: Collection<String>): String {
    val normalized = channels
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()
    // [" local ", "local", ""] reduces to {local} and returns "local", ["local", "cloud"] returns
    // mixed, and input with only blanks returns an empty string.
    if (normalized.isEmpty()) return ""
    if (normalized.size == 1) return normalized.first()
    return ClothRecord.CHANNEL_MIXED
}
