@file:OptIn(ExperimentalMaterial3Api::class)

package com.evberix.clothcount.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/**
 * Shared, stateless slot contents for the batch screen, created once rather than per
 * recomposition.
 */
object `ComposableSingletons$BatchScreenKt` {
    internal val lambda_1: @Composable () -> Unit = {
        Text(text = "批量识别")
    }

    /**
     * The bar reuses lambda_1 as its title and paints its container with the theme surface color.
     */
    internal val lambda_2: @Composable () -> Unit = {
        TopAppBar(
            title = lambda_1,
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        )
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = "查看结果")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(text = "返回主屏")
    }
}
