package com.evberix.clothcount.ui

import java.util.UUID

/** A batch item: random UUID id by default + its source. */
data class BatchItem(
    val id: String = UUID.randomUUID().toString(),
    val source: BatchSource,
)
