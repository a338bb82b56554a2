package com.evberix.clothcount.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.evberix.clothcount.network.CloudDetectClient

/**
 * Adds one entry to the caller's lazy list for each ledger item, drawn by LedgerRow.
 */
internal fun LazyListScope.ledgerItems(items: List<CloudDetectClient.LedgerItem>) {
    // No key is given, so entries are tracked by position.
    items(items) { ledgerItem ->
        LedgerRow(ledgerItem)
    }
}
