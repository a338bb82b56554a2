package com.evberix.clothcount.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Dismiss button of the delete confirmation dialog; closes the dialog without deleting.
internal class ResultScreenDeleteDismissButton(
    private val showDeleteConfirm: MutableState<Boolean>
) {
    /**
     * Only the shared dialog flag is cleared here, so pressing this button leaves the item in
     * place and just hides the confirmation.
     */
    @Composable
    operator fun invoke() {
        // The click lambda is remembered so recomposition keeps the same callback instance for the
        // button.
        TextButton(
            onClick = remember { { showDeleteConfirm.value = false } },
            content = { Text("取消") }
        )
    }
}
