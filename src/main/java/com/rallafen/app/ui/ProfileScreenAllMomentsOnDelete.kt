/*
 * Zero-argument callback that passes the captured moment's id to onDelete when invoked.
 */
package com.rallafen.app.ui

import com.rallafen.app.data.Moment

internal class ProfileScreenAllMomentsOnDelete(
    private val onDelete: (Int) -> Unit,
    private val mm: Moment
) : () -> Unit {
    override fun invoke() {
        onDelete(mm.id)
    }
}
