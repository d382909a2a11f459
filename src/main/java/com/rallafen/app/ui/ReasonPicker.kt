/*
 * Shows a list of report reasons, one clickable row each. Tapping a row clears the shared
 * reporting flag and passes that reason to onReport, with a callback that shows a short toast. A
 * null error in the callback means success and shows the default receipt text. A non-null error
 * string is shown as given. A footnote under the rows states the reporting rules.
 */
package com.rallafen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 举报原因面板：点选 → 调 onReport(原因) → Toast 回执。 */
@Composable
internal fun ReasonPicker(
    reasons: List<String>,
    onReport: (String, (String?) -> Unit) -> Unit,
    context: Context,
    reporting: MutableState<Boolean>,
) {
    Column {
        Text("选择原因", color = Pet.textSoft, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // Each reason gives exactly one row. An empty list leaves only the header and the
        // footnote.
        reasons.forEach { r ->
            Text(
                r,
                color = Pet.text,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The flag is cleared before onReport runs, so it drops whether the report
                        // later succeeds, fails or never calls back.
                        reporting.value = false
                        onReport(r) { err ->
                            Toast.makeText(context, err ?: "已收到举报，我们会尽快处理", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .padding(vertical = 9.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "同一个帖子每人只能举报一次；被 3 人举报会自动下架等复核。",
            color = Pet.textSoft,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }
}
