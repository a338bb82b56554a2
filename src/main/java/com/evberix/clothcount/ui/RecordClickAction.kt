/*
 * Binds a record to a click handler so the pair can be passed as a no-argument callback.
 */
package com.evberix.clothcount.ui

import com.evberix.clothcount.data.ClothRecord

internal class RecordClickAction(
    private val onRecordClick: (ClothRecord) -> Unit,
    private val record: ClothRecord,
) : () -> Unit {
    override fun invoke() {
        onRecordClick(record)
    }
}
