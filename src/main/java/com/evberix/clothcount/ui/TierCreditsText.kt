/*
 * Shows a tier's credit count and price, dividing fen by 100 and formatting two decimals in the
 * default locale, so 1990 shows as 19.90 in an English locale.
 */
package com.evberix.clothcount.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evberix.clothcount.network.CloudDetectClient
import java.util.Locale

internal class TierCreditsText(private val tier: CloudDetectClient.Tier) {
    @Composable
    fun Content() {
        Text(
            "${tier.credits} 次   ¥${"%.2f".format(Locale.getDefault(), tier.priceFen / 100.0)}",
        )
    }
}
