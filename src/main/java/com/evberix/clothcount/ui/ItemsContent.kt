/*
 * Shows the record at an index as a RecordItem, sending clicks to the caller's handler and deletes
 * to the view model.
 */
package com.evberix.clothcount.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evberix.clothcount.data.ClothRecord

internal class ItemsContent(
    private val items: List<ClothRecord>,
    private val onRecordClick: (ClothRecord) -> Unit,
    private val viewModel: ClothCountViewModel,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val record = items[index]
        // Keyed on handler and record so that recompositions reuse one click action, while the
        // delete action is recreated on every pass.
        val onClick = remember(onRecordClick, record) { RecordClickAction(onRecordClick, record) }
        RecordItem(
            record = record,
            onClick = onClick,
            onDelete = RecordDeleteAction(viewModel, record),
        )
    }
}
