/*
 * Renders a dialog's button row. One button calls register on the view model with the current
 * phone, password and invite code. The other button only runs onDismiss.
 */
package com.evberix.clothcount.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class AuthDialogButtons(
    private val onDismiss: () -> Unit,
    private val busy: androidx.compose.runtime.State<Boolean>,
    private val phone: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val viewModel: ClothCountViewModel,
    private val inviteCode: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    fun Content() {
        Row {
            // Registration is enabled only when no request is busy, the phone is exactly 11
            // characters and the password is at least 4 characters, so a 10-character phone keeps
            // it off. A blank invite code is sent as null.
            val enabled = !busy.value && phone.value.length == 11 && password.value.length >= 4
            TextButton(
                onClick = { viewModel.register(phone.value, password.value, inviteCode.value.takeIf { it.isNotBlank() }) },
                enabled = enabled,
            ) { Text("\u6ce8\u518c") }
            TextButton(onClick = onDismiss) { Text("\u53d6\u6d88") }
        }
    }
}
