/*
 * Shows the account's credit balance and its ledger of credit changes, all read from the view
 * model's flows. On first composition it asks the model to refresh the account and load the
 * ledger. Busy state, errors and data then come back through the collected state and recompose the
 * screen. An error is shown once as a toast and then cleared in the model. LedgerRow renders one
 * ledger entry as its note, its time, the signed change and the resulting balance.
 */
package com.evberix.clothcount.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evberix.clothcount.network.CloudDetectClient

/** 次数明细：余额与收支流水，右上角刷新。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LedgerScreen(model: ClothCountViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val credits by model.credits.collectAsState()
    val ledger by model.ledger.collectAsState()
    // busy is kept as a State holder rather than a delegated value so the same holder can be
    // passed to LedgerTopBarAction; reads below go through busy.value.
    val busy = model.ledgerBusy.collectAsState()
    val error by model.ledgerError.collectAsState()
    // Keyed on Unit, so the refresh and the load run once when the screen enters composition, not
    // on each recomposition.
    LaunchedEffect(Unit) {
        model.refreshAccount()
        model.loadLedger()
    }
    // Restarts whenever error changes. Clearing it in the model sets it back to null, which
    // restarts the effect with nothing to show, so each message is toasted only once.
    LaunchedEffect(error) {
        error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.clearLedgerError()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("次数明细") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = { LedgerTopBarAction(model, busy) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Surface(color = MaterialTheme.colorScheme.primaryContainer) {
                Column { LedgerBalanceRow(credits?.balance) }
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The empty hint waits until loading ends, so an empty list during loading shows only
            // the progress bar.
            if (ledger.isEmpty() && !busy.value) {
                Text("暂无记录", color = Color.Gray, modifier = Modifier.padding(16.dp))
            }
            LazyColumn(Modifier.fillMaxSize()) { ledgerItems(ledger) }
        }
    }
}

@Composable
internal fun LedgerRow(item: CloudDetectClient.LedgerItem) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank note falls back to the entry's type.
            Text(item.note.ifBlank { item.type }, style = MaterialTheme.typography.bodyLarge)
            Text(item.createdAt, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Only positive deltas get an explicit plus sign and the logged-in tint: 5 shows as
            // "+5", -1 as "-1", and 0 as "0" in the error colour, like a negative.
            Text(
                if (item.delta > 0) "+${item.delta}" else "${item.delta}",
                color = if (item.delta > 0) LoggedInTint else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
            Text("余额 ${item.balanceAfter}", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
    HorizontalDivider()
}
