/*
 * Maps a list index to the content type that contentType computes for that item.
 */
package com.rallafen.app.ui

class ProfileScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
