/*
 * No-argument callback that asks the view model to delete its bound record.
 */
package com.evberix.clothcount.ui

import com.evberix.clothcount.data.ClothRecord

internal class RecordDeleteAction(
    private val viewModel: ClothCountViewModel,
    private val record: ClothRecord,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteRecord(record)
    }
}
