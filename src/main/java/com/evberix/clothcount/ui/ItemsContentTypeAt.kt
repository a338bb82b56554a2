/*
 * Turns an item content-type function into an index-based one by looking the item up in the list.
 */
package com.evberix.clothcount.ui

internal class ItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
