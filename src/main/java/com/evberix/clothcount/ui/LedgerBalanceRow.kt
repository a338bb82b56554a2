/*
 * Shows the user's recognition credit balance as one row: a gift icon tinted in the primary color,
 * a 10 dp gap, then the balance text in the title style.
 */
package com.evberix.clothcount.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.LedgerBalanceRow(balance: Int?) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The null content description marks the icon as decorative for accessibility services.
        Icon(Icons.Default.CardGiftcard, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        // A null balance shows a dash where the number would be. A balance of 5 shows 5 plus a
        // note that credits never expire.
        Text(balance?.let { "当前余额 $it 次（长期有效）" } ?: "当前余额 - 次", color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
    }
}
