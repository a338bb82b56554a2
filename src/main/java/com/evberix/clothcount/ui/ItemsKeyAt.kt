/*
 * Turns an item key function into an index-based one by looking the item up in the list.
 */
package com.evberix.clothcount.ui

internal class ItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
