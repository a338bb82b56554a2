/*
 * Draws an account icon whose description and tint depend on the login flag. It uses LoggedInTint
 * when logged in and the theme's outline color otherwise.
 */
package com.evberix.clothcount.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class LoggedInIcon(private val loggedIn: Boolean) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = if (loggedIn) "\u5df2\u767b\u5f55\uff0c\u70b9\u51fb\u9000\u51fa" else "\u6ce8\u518c / \u767b\u5f55",
            tint = if (loggedIn) LoggedInTint else MaterialTheme.colorScheme.outline,
        )
    }
}
