/*
 * A cancel text button that only sets the shared reporting flag to false. ReasonPicker clears the
 * same flag when a reason is picked.
 */
package com.rallafen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ReportDismissButton(reporting: MutableState<Boolean>) {
    TextButton(onClick = { reporting.value = false }) {
        Text("取消", color = Pet.textSoft, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
