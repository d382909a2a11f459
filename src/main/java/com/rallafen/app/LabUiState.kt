/*
 * Immutable UI state: loading and analyzing flags, a LabResult, interpretation text and an
 * optional error.
 */
package com.rallafen.app

import com.rallafen.app.data.LabResult

data class LabUiState(
    val loading: Boolean = false,
    val analyzing: Boolean = false,
    val result: LabResult? = null,
    val interpretation: String = "",
    val error: String? = null,
)
