package com.evberix.clothcount.ui

internal object ItemsNullKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        // Returning null gives items no content type, so all rows share one type.
        return null
    }
}
