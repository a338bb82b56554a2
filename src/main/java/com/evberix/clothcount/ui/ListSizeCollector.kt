/*
 * Passes only each list's size on to the downstream collector.
 */
package com.evberix.clothcount.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ListSizeCollector(private val out: FlowCollector<Int>) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) = out.emit(value.size)
}
