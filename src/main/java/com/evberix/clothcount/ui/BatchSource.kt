package com.evberix.clothcount.ui

import android.net.Uri

/**
 * Where a batch is counted from: a captured camera frame or a picked image URI.
 */
sealed interface BatchSource {
    /** JPEG of a captured frame + its rotation in degrees. */
    data class Captured(val jpeg: ByteArray, val rotationDegrees: Int) : BatchSource
    /** A picked image, referenced by its URI. */
    data class Picked(val uri: Uri) : BatchSource
}
