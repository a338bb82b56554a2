package com.evberix.clothcount.ui

/** Quota hint text; `warn` marks it as a warning. */
data class BatchQuotaHint(val text: String, val warn: Boolean)
