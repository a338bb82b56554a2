package com.evberix.clothcount.ui

import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Puts a refresh button in a row, such as a top bar, that asks the view model to reload the
 * ledger.
 */
@Composable
internal fun RowScope.LedgerTopBarAction(
    model: ClothCountViewModel,
    busy: State<Boolean>
) {
    // Reading busy.value here recomposes the button when busy changes, so taps are ignored while
    // it is true.
    IconButton(onClick = { model.loadLedger() }, enabled = !busy.value) { Icon(Icons.Default.Refresh, null) }
}
