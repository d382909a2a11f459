/*
 * A key function that returns null for every item, whatever it is given.
 */
package com.rallafen.app.ui

object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
