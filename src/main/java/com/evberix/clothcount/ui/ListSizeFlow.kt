/*
 * A flow that emits the size of each list its source emits, so [a, b] gives 2.
 */
package com.evberix.clothcount.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 列表长度 Flow */
internal class ListSizeFlow(private val src: Flow<List<*>>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        src.collect(ListSizeCollector(collector))
}
