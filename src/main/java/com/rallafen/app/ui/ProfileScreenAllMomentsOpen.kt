/*
 * Zero-argument callback that hands the whole captured moment to onOpen when invoked.
 */
package com.rallafen.app.ui

import com.rallafen.app.data.Moment

internal class ProfileScreenAllMomentsOpen(
    private val onOpen: (Moment) -> Unit,
    private val mm: Moment
) : () -> Unit {
    override fun invoke() {
        onOpen(mm)
    }
}
