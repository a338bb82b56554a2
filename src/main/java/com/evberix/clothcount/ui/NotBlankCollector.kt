/*
 * Turns each string into true unless it is null, empty or whitespace only.
 */
package com.evberix.clothcount.ui

import kotlinx.coroutines.flow.FlowCollector

internal class NotBlankCollector(private val out: FlowCollector<Boolean>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) = out.emit(!value.isNullOrBlank())
}
