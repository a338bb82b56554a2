/*
 * Content-type function that returns null for every item it is given.
 */
package com.evberix.clothcount.ui

internal object ItemsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
