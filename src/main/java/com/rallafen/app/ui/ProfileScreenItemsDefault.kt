/*
 * Item function that ignores its argument and always returns null.
 */
package com.rallafen.app.ui

object ProfileScreenItemsDefault : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
