/*
 * Maps a list index to the key computed for that item; an index outside the list throws.
 */
package com.rallafen.app.ui

class ProfileScreenItemsKeyed(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
