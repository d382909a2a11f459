/*
 * Draws the settings screen as one card of rows (server status, theme colour, version, and logout
 * when logged in) above a disclaimer. Every setting lives with the caller: the screen reads
 * baseUrl, paletteId and loggedIn and reports changes only through the callbacks. It keeps just
 * three pieces of local state: a tap counter and two flags that decide whether the theme picker or
 * the server-address dialog is drawn. Both dialogs are composed after the main Column, so they
 * appear over the page whenever their flag is true.
 */
package com.rallafen.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 设置页：服务器、主题色、版本、账号几行；版本连点 5 次出"修改服务器"入口。 */
@Composable
fun SettingsPage(
    baseUrl: String,
    versionName: String,
    account: String,
    loggedIn: Boolean,
    onBack: () -> Unit,
    onSaveBaseUrl: (String) -> Unit,
    onLogout: () -> Unit,
    paletteId: Int = 0,
    onPaletteChange: (Int) -> Unit = {},
) {
    // Set only by the fifth tap on the version row. Any dismissal clears it, which also drops the
    // dialog's draft text.
    var editing by remember { mutableStateOf(false) }
    var pickingTheme by remember { mutableStateOf(false) }
    // Counts taps with no time limit, so five taps spread over any interval still open the entry.
    // It resets only on reaching five, or when this page leaves composition and the remembered
    // state is lost.
    var taps by remember { mutableStateOf(0) }   // 版本点击计数，5 次开启入口
    // 系统返回键 → onBack
    BackHandler(onBack = onBack)

    // Background comes before padding, so the cream colour also fills the 16.dp inset.
    Column(Modifier.fillMaxSize().background(Pet.cream).padding(16.dp)) {
        // Does the same as the system back key handled just above.
        Text("← 返回", color = Pet.primary, fontSize = 14.sp, modifier = Modifier.clickable { onBack() })
        Spacer(Modifier.height(10.dp))
        Text("设置", color = Pet.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))

        // Clipping before the background keeps the card colour inside the petCard shape, and the
        // rows' click ripples stay inside it too.
        Column(Modifier.fillMaxWidth().clip(petCard).background(Pet.card)) {
            // 服务器（只读说明）
            Text(
                "服务器：已连接",
                color = Pet.textSoft, fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pet.divider))
            // ★ 主题色选择
            Row(Modifier.fillMaxWidth().clickable { pickingTheme = true }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("主题色", color = Pet.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The swatch and the label next to it come from the same byId lookup, so they
                // always describe the same palette.
                Box(Modifier.size(14.dp).clip(androidx.compose.foundation.shape.CircleShape).background(Palettes.byId(paletteId).primary))
                Spacer(Modifier.width(6.dp))
                Text(Palettes.byId(paletteId).name, color = Pet.textSoft, fontSize = 12.sp)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Pet.divider))
            // 版本行：连点 5 次出"修改服务器"入口
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Increment first, then test. From 4, a tap makes 5, which resets the
                        // count to 0 and opens the dialog, so the next sequence needs five fresh
                        // taps.
                        taps++
                        if (taps >= 5) { taps = 0; editing = true }
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("版本", color = Pet.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text(versionName, color = Pet.textSoft, fontSize = 12.sp)
            }
            // 账号（已登录才显示）+ 退出登录
            if (loggedIn) {
                // This divider is drawn only together with the logout row, so the card never ends
                // on a stray line.
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pet.divider))
                // A tap calls onLogout straight away. There is no confirmation step.
                Row(
                    Modifier.fillMaxWidth().clickable { onLogout() }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("退出登录", color = Pet.high, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text(account, color = Pet.textSoft, fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Static footer text that does not depend on any parameter or state.
        Text(
            "爪印 · 帮你看懂毛孩子的化验单\n内容仅供参考，不构成诊断或用药建议，请以执业兽医的判断为准。",
            color = Pet.textSoft.copy(alpha = 0.8f),
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
    }

    // ★ 主题色选择弹窗：每行 3 个色板，点击即换色
    if (pickingTheme) {
        AlertDialog(
            onDismissRequest = { pickingTheme = false },
            confirmButton = { TextButton(onClick = { pickingTheme = false }) { Text("关闭") } },
            title = { Text("选择主题色") },
            text = {
                Column {
                    // Splits the palettes into rows of three. For example, seven palettes give
                    // rows of 3, 3 and 1, and the last row keeps its 72.dp cells left-aligned.
                    Palettes.all.chunked(3).forEach { row ->
                        Row(
                            Modifier.padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A tap reports the id and closes the picker. The check mark and the
                            // card's swatch change only when the caller passes the new paletteId
                            // back in.
                            row.forEach { pal ->
                                Column(
                                    Modifier
                                        .width(72.dp)
                                        .clip(petCard)
                                        .clickable { onPaletteChange(pal.id); pickingTheme = false }
                                        .padding(vertical = 8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Box(
                                        Modifier.size(34.dp).clip(androidx.compose.foundation.shape.CircleShape).background(pal.primary),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // The check mark is tied to the paletteId parameter, not
                                        // to the last tap.
                                        if (pal.id == paletteId) Text("✓", color = Color.White, fontSize = 15.sp)
                                    }
                                    Spacer(Modifier.height(5.dp))
                                    Text(pal.name, color = Pet.text, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Hint text shown under the palette grid inside the dialog.
                    Text("换色只影响主色调，文字和排版不变", color = Pet.textSoft, fontSize = 10.sp)
                }
            },
            containerColor = Pet.card,
        )
    }

    if (editing) {
        // Because remember sits inside the if block, the draft starts from baseUrl each time the
        // dialog opens and is thrown away when it closes. While the dialog is open, a changed
        // baseUrl is not picked up.
        var url by remember { mutableStateOf(baseUrl) }
        // On save, blank input such as "   " is ignored but the dialog still closes. Other input
        // is trimmed before it is reported, so "  abc  " is saved as "abc".
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = { TextButton(onClick = { if (url.isNotBlank()) onSaveBaseUrl(url.trim()); editing = false }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("取消") } },
            title = { Text("修改服务器地址") },
            text = { OutlinedTextField(value = url, onValueChange = { url = it }, modifier = Modifier.fillMaxWidth(), singleLine = true) },
            containerColor = Pet.card,
        )
    }
}
