/*
 * Applies the app's fixed light colour scheme through MaterialTheme. Only the primary roles are
 * set, so every other role keeps lightColorScheme's defaults.
 */
package com.evberix.clothcount.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Colors = lightColorScheme(
    primary = Color(0xFF0EA5E9),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7F0FC),
    onPrimaryContainer = Color(0xFF003549),
)

@Composable
fun ClothCountTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
