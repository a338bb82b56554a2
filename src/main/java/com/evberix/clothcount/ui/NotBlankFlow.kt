/*
 * Maps each emitted string to a flag: "ab" gives true, while null or "  " gives false.
 */
package com.evberix.clothcount.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 字符串是否非空白 */
internal class NotBlankFlow(private val src: Flow<String?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        src.collect(NotBlankCollector(collector))
}
