/*
 * Draws the profile tab as one lazy list: shortcut pills, then an account card or a sign-in card,
 * followed by pet, lab report, reminder, invite and moment cards. All data comes in as parameters
 * and all changes go out through callbacks. The screen keeps only form text and the moment opened
 * in a dialog. Callbacks that report back pass a String? error, and the shared done helper turns
 * that into one onMessage call. Form fields are remembered inside their cards, so they reset
 * whenever a card leaves composition.
 */
package com.rallafen.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rallafen.app.data.Conversation
import com.rallafen.app.data.FollowUser
import com.rallafen.app.data.LabReportDetail
import com.rallafen.app.data.LabReportSummary
import com.rallafen.app.data.Moment
import com.rallafen.app.data.PetProfile
import com.rallafen.app.data.Reminder
import com.rallafen.app.data.TrendItem
import com.rallafen.app.data.UserProfile
import kotlinx.coroutines.launch

/**
 * 「我的」页：账号、毛孩档案、化验单、提醒、邀请、成长记录，以及去各个二级页的入口。
 * 回调里的结果文字（错误或提示）交给 onMessage 显示。
 */
@Composable
fun ProfileScreen(
    error: String?,
    unread: Int,
    me: UserProfile?,
    savingProfile: Boolean,
    pet: PetProfile?,
    savingPet: Boolean,
    reports: List<LabReportSummary>,
    reportDetail: LabReportDetail?,
    trend: List<TrendItem>,
    loggingIn: Boolean,
    authError: String?,
    onOpenReport: (Int) -> Unit,
    onSaveProfile: (String, String?, String?, String?, (String?) -> Unit) -> Unit,
    onSavePet: (PetProfile, ByteArray?) -> Unit,
    onUploadAvatar: (ByteArray) -> Unit,
    onCloseReport: () -> Unit,
    onLoadTrend: () -> Unit,
    onSendCode: (String, (String?, String?) -> Unit) -> Unit,
    onRegister: (String, String, String) -> Unit,
    onOpenSettings: () -> Unit,
    inviteCode: String?,
    friends: List<String>,
    onRedeemInvite: (String, (String?) -> Unit) -> Unit,
    onBindPhone: (String, String, (String?) -> Unit) -> Unit,
    onLogin: (String, String) -> Unit,
    onLoginByPhone: (String, String) -> Unit,
    onDeleteReminder: (Int) -> Unit,
    reminders: List<Reminder>,
    onAddReminder: (String, String, String, Int, (String?) -> Unit) -> Unit,
    onCompleteReminder: (Int) -> Unit,
    moments: List<Moment>,
    onAddMoment: (String, ByteArray?, String, (String?) -> Unit) -> Unit,
    onDeleteMoment: (Int) -> Unit,
    onOpenUser: (Int) -> Unit,
    following: List<FollowUser>,
    onOpenDm: (Int) -> Unit,
    onOpenFollowers: (Int) -> Unit,
    conversations: List<Conversation>,
    onOpen: (Overlay) -> Unit,
    onOpenMessages: () -> Unit,
    onResetPassword: (String, String, String, (String?) -> Unit) -> Unit,
    onOpenMyReports: () -> Unit,
    myUserId: Int,
    onMessage: (String) -> Unit,
) {
    // Same logged-in rule as the Settings overlay: a username or a phone counts.
    val loggedIn = me?.username != null || me?.phone != null
    // Shows the error when present, otherwise the success text, so done("已保存", null) shows "已保存".
    val done: (String, String?) -> Unit = { ok, err -> onMessage(err ?: ok) }
    var opened by remember { mutableStateOf<Moment?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().background(Pet.cream),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        error?.let { item { Text(it, color = Pet.high, fontSize = 12.sp) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Pill("设置", onOpenSettings)
                Pill(if (unread > 0) "私信($unread)" else "私信", onOpenMessages)
                Pill("举报记录", onOpenMyReports)
                Pill("关注 ${following.size}") { onOpen(Overlay.Following) }
                // The followers entry always opens the list for myUserId.
                Pill("粉丝") { onOpenFollowers(myUserId) }
            }
        }
        item {
            // loggedIn can be true only when me is non-null, so the non-null assertion holds on
            // this branch.
            if (loggedIn) AccountCard(me!!, savingProfile, onSaveProfile, onUploadAvatar, onSendCode, onBindPhone, done)
            else AuthCard(loggingIn, authError, onLogin, onRegister, onSendCode, onLoginByPhone, onResetPassword, done)
        }
        if (following.isNotEmpty()) item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // At most the first six followed users are shown, and each avatar opens that
                // user's page.
                following.take(6).forEach { u -> Avatar(u.avatarUrl, u.avatar, 34.dp, Modifier.clickable { onOpenUser(u.id) }) }
            }
        }
        // Up to three conversations with unread messages are listed, each opening its
        // direct-message page.
        conversations.filter { it.unread > 0 }.take(3).forEach { c ->
            item { Text("💌 ${c.nickname}：${c.last}", color = Pet.text, fontSize = 12.sp, modifier = Modifier.clickable { onOpenDm(c.userId) }) }
        }
        item { PetCard(pet, savingPet, onSavePet) }
        item {
            Card("化验单") {
                if (reports.isEmpty()) Text("还没有保存的化验单", color = Pet.textSoft, fontSize = 12.sp)
                reports.forEach { r ->
                    Text("${r.reportDate} · ${r.itemCount} 项 · 异常 ${r.abnormalCount}", color = Pet.text, fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onOpenReport(r.id) }.padding(vertical = 6.dp))
                }
                // The opened report expands under the list; tapping its title line calls
                // onCloseReport.
                reportDetail?.let { d ->
                    Text("${d.reportDate} 的化验单  收起", color = Pet.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onCloseReport))
                    d.items.forEach { ItemRow(it) }
                    if (d.interpretation.isNotBlank()) Text(d.interpretation, color = Pet.text, fontSize = 12.sp, lineHeight = 19.sp)
                }
                Text("看趋势", color = Pet.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onLoadTrend).padding(vertical = 6.dp))
                trend.forEach { t ->
                    Text("${t.name}（${t.unit}）参考 ${t.refLow ?: "—"}-${t.refHigh ?: "—"}", color = Pet.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // A point above refHigh gets "↑" and one below refLow gets "↓", so with
                    // refHigh 10 a value of 12 is marked up; a missing bound never marks and is
                    // printed as "—".
                    Text(t.points.joinToString("  ") { p ->
                        val mark = when {
                            t.refHigh != null && p.value > t.refHigh -> "↑"
                            t.refLow != null && p.value < t.refLow -> "↓"
                            else -> ""
                        }
                        "${p.date} ${p.value}$mark"
                    }, color = Pet.textSoft, fontSize = 11.sp)
                }
            }
        }
        item { RemindersCard(reminders, onAddReminder, onCompleteReminder, onDeleteReminder, done) }
        item {
            Card("邀请好友") {
                Text("我的邀请码：${inviteCode.orEmpty()}", color = Pet.text, fontSize = 13.sp)
                friends.forEach { Text(it, color = Pet.textSoft, fontSize = 12.sp) }
                var code by remember { mutableStateOf("") }
                Field(code, "好友的邀请码") { code = it }
                // The invite code is trimmed before it is redeemed, and success shows the
                // added-friend text.
                TextButton(onClick = { onRedeemInvite(code.trim()) { err -> done("已添加好友", err) } }) { Text("添加好友") }
            }
        }
        item { MomentsCard(moments, onAddMoment, onDelete = onDeleteMoment, onOpen = { opened = it }, done) }
    }
    // The moment chosen in MomentsCard is shown in a dialog until it is closed.
    opened?.let { m ->
        AlertDialog(
            onDismissRequest = { opened = null },
            confirmButton = { TextButton(onClick = { opened = null }) { Text("关闭") } },
            text = { MomentCard(m) },
            containerColor = Pet.card,
        )
    }
}

/**
 * Wraps content in a rounded card column with a bold title, and gives the content the ColumnScope
 * of that column.
 */
@Composable
private fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(petCard).background(Pet.card).padding(14.dp)) {
        Text(title, color = Pet.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.padding(top = 6.dp))
        content()
    }
}

/**
 * Single-line outlined field with its hint as the label; secret masks the text with password dots.
 */
@Composable
private fun Field(value: String, label: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}

/**
 * Registers an image-only picker during composition and returns a function that launches it.
 * Picked bytes are read through readPicked, so an unreadable pick shows a toast and onBytes is not
 * called.
 */
@Composable
private fun rememberPicker(onBytes: (ByteArray) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pick = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { readPicked(context, uri)?.let(onBytes) }
    }
    return { pick.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }
}

// 未登录：账号登录 / 注册 / 手机登录 / 找回密码
@Composable
private fun AuthCard(
    loggingIn: Boolean,
    authError: String?,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String) -> Unit,
    onSendCode: (String, (String?, String?) -> Unit) -> Unit,
    onLoginByPhone: (String, String) -> Unit,
    onResetPassword: (String, String, String, (String?) -> Unit) -> Unit,
    done: (String, String?) -> Unit,
) {
    // Mode 0 is account login, 1 register, 2 phone login and 3 password reset; the same index
    // picks the submit label.
    var mode by remember { mutableStateOf(0) }
    var user by remember { mutableStateOf("") }
    // One password state serves modes 0, 1 and 3, so text typed in one mode is still there after
    // switching.
    var pass by remember { mutableStateOf("") }
    var nick by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    Card("登录爪印") {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf("账号登录", "注册", "手机登录", "找回密码").forEachIndexed { i, t ->
                Text(t, color = if (mode == i) Pet.primary else Pet.textSoft, fontSize = 13.sp, modifier = Modifier.clickable { mode = i })
            }
        }
        // Modes 0 and 1 use username and password; modes 2 and 3 use phone and code, with mode 3
        // also taking a new password.
        if (mode <= 1) {
            Field(user, "用户名") { user = it }
            Field(pass, "密码", secret = true) { pass = it }
            if (mode == 1) Field(nick, "昵称") { nick = it }
        } else {
            Field(phone, "手机号") { phone = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Field(code, "验证码") { code = it } }
                // Success shows the second value the callback passes after the code label; an
                // error shows the error instead.
                TextButton(onClick = { onSendCode(phone.trim()) { err, dev -> done("验证码：$dev", err) } }) { Text("发送验证码") }
            }
            if (mode == 3) Field(pass, "新密码", secret = true) { pass = it }
        }
        authError?.let { Text(it, color = Pet.high, fontSize = 12.sp) }
        // Disabled while loggingIn. Usernames, phones and codes are trimmed, passwords are sent as
        // typed.
        TextButton(enabled = !loggingIn, onClick = {
            when (mode) {
                0 -> onLogin(user.trim(), pass)
                1 -> onRegister(user.trim(), pass, nick.trim())
                2 -> onLoginByPhone(phone.trim(), code.trim())
                else -> onResetPassword(phone.trim(), code.trim(), pass) { err -> done("密码已重置，请用新密码登录", err) }
            }
        }) { Text(if (loggingIn) "登录中…" else listOf("登录", "注册", "登录", "重置密码")[mode]) }
    }
}

// 已登录：头像、昵称、账号；编辑资料、换头像、绑定手机
@Composable
private fun AccountCard(
    me: UserProfile,
    saving: Boolean,
    onSaveProfile: (String, String?, String?, String?, (String?) -> Unit) -> Unit,
    onUploadAvatar: (ByteArray) -> Unit,
    onSendCode: (String, (String?, String?) -> Unit) -> Unit,
    onBindPhone: (String, String, (String?) -> Unit) -> Unit,
    done: (String, String?) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    // The avatar picker uploads as soon as bytes are read; there is no confirm step.
    val pickAvatar = rememberPicker(onUploadAvatar)
    Row(Modifier.fillMaxWidth().clip(petCard).background(Pet.card).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(me.avatarUrl, me.avatar, 56.dp, Modifier.clickable(onClick = pickAvatar))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(me.nickname, color = Pet.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Joins only the parts present, so username "mimi", no phone and 3 posts give "@mimi ·
            // 帖子 3".
            Text(listOfNotNull(me.username?.let { "@$it" }, me.phone, "帖子 ${me.postCount}").joinToString(" · "), color = Pet.textSoft, fontSize = 12.sp)
        }
        Pill(if (saving) "保存中…" else "编辑") { editing = !editing }
    }
    // The fields are seeded from me each time the edit card opens.
    if (editing) Card("编辑资料") {
        var nick by remember { mutableStateOf(me.nickname) }
        var emoji by remember { mutableStateOf(me.avatar) }
        var username by remember { mutableStateOf(me.username.orEmpty()) }
        Field(nick, "昵称") { nick = it }
        Field(emoji, "头像 emoji") { emoji = it }
        Field(username, "用户名") { username = it }
        // The third argument is always null and a blank username is sent as null; the card closes
        // only when no error comes back.
        TextButton(enabled = !saving, onClick = {
            onSaveProfile(nick.trim(), emoji.trim(), null, username.trim().ifBlank { null }) { err ->
                done("已保存", err); if (err == null) editing = false
            }
        }) { Text("保存") }
    }
    // The phone-binding card appears only while the account has no phone.
    if (me.phone == null) Card("绑定手机") {
        var phone by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        Field(phone, "手机号") { phone = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Field(code, "验证码") { code = it } }
            TextButton(onClick = { onSendCode(phone.trim()) { err, dev -> done("验证码：$dev", err) } }) { Text("发送验证码") }
        }
        TextButton(onClick = { onBindPhone(phone.trim(), code.trim()) { err -> done("已绑定", err) } }) { Text("绑定") }
    }
}

@Composable
private fun PetCard(pet: PetProfile?, saving: Boolean, onSavePet: (PetProfile, ByteArray?) -> Unit) {
    var editing by remember { mutableStateOf(false) }
    Card("我家毛孩") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no pet avatar URL the avatar falls back to the dog emoji.
            Avatar(pet?.avatarUrl, "🐶", 48.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(pet?.name ?: "还没有档案", color = Pet.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                pet?.let { Text(it.subtitle(), color = Pet.textSoft, fontSize = 12.sp) }
                pet?.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = Pet.textSoft, fontSize = 11.sp) }
            }
            Pill(if (saving) "保存中…" else "编辑") { editing = !editing }
        }
        if (editing) {
            // Seeded from the current pet each time editing opens; a weight of 4.5 starts as
            // "4.5".
            var name by remember { mutableStateOf(pet?.name.orEmpty()) }
            var species by remember { mutableStateOf(pet?.species.orEmpty()) }
            var breed by remember { mutableStateOf(pet?.breed.orEmpty()) }
            var birthday by remember { mutableStateOf(pet?.birthday.orEmpty()) }
            var weight by remember { mutableStateOf(pet?.weight?.toString().orEmpty()) }
            var gender by remember { mutableStateOf(pet?.gender.orEmpty()) }
            var note by remember { mutableStateOf(pet?.note.orEmpty()) }
            var avatar by remember { mutableStateOf<ByteArray?>(null) }
            val pick = rememberPicker { avatar = it }
            Field(name, "名字") { name = it }
            Field(species, "物种") { species = it }
            Field(breed, "品种") { breed = it }
            Field(birthday, "生日 YYYY-MM-DD") { birthday = it }
            Field(weight, "体重 kg") { weight = it }
            Field(gender, "性别") { gender = it }
            Field(note, "备注") { note = it }
            Text(if (avatar == null) "选头像" else "已选头像", color = Pet.primary, fontSize = 12.sp, modifier = Modifier.clickable(onClick = pick))
            // A name is required. The weight parses "4.5" to 4.5 and anything unparsable to null.
            // The existing avatar URL is kept and new avatar bytes are passed separately. The
            // editor closes as soon as the save is requested.
            TextButton(enabled = !saving && name.isNotBlank(), onClick = {
                onSavePet(PetProfile(name.trim(), species.trim(), pet?.avatarUrl, breed.trim(), birthday.trim(),
                    weight.trim().toDoubleOrNull(), gender.trim(), note.trim()), avatar)
                editing = false
            }) { Text("保存档案") }
        }
    }
}

@Composable
private fun RemindersCard(
    reminders: List<Reminder>,
    onAdd: (String, String, String, Int, (String?) -> Unit) -> Unit,
    onComplete: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    done: (String, String?) -> Unit,
) {
    Card("提醒") {
        reminders.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${r.title}（${r.type}）", color = Pet.text, fontSize = 13.sp)
                    // Positive days read as days left, 0 as today and negatives as days overdue,
                    // so -2 shows as 2 days overdue in the high colour.
                    Text(r.nextDate + " · " + when {
                        r.daysLeft > 0 -> "还有 ${r.daysLeft} 天"
                        r.daysLeft == 0 -> "就是今天"
                        else -> "已过 ${-r.daysLeft} 天"
                    }, color = if (r.daysLeft < 0) Pet.high else Pet.textSoft, fontSize = 11.sp)
                }
                Text("完成", color = Pet.mint, fontSize = 12.sp, modifier = Modifier.clickable { onComplete(r.id) }.padding(6.dp))
                Text("删除", color = Pet.high, fontSize = 12.sp, modifier = Modifier.clickable { onDelete(r.id) }.padding(6.dp))
            }
        }
        // The form starts with a default type and a repeat of 30 days.
        var type by remember { mutableStateOf("驱虫") }
        var title by remember { mutableStateOf("") }
        var date by remember { mutableStateOf("") }
        var repeat by remember { mutableStateOf("30") }
        Field(type, "类型") { type = it }
        Field(title, "内容") { title = it }
        Field(date, "日期 YYYY-MM-DD") { date = it }
        Field(repeat, "每隔几天重复（0 不重复）") { repeat = it }
        // An unparsable repeat such as "abc" becomes 0; after success only the title is cleared,
        // so type, date and repeat stay for the next reminder.
        TextButton(onClick = {
            onAdd(type.trim(), title.trim(), date.trim(), repeat.trim().toIntOrNull() ?: 0) { err ->
                done("已添加提醒", err); if (err == null) title = ""
            }
        }) { Text("添加提醒") }
    }
}

@Composable
private fun MomentsCard(
    moments: List<Moment>,
    onAdd: (String, ByteArray?, String, (String?) -> Unit) -> Unit,
    onDelete: (Int) -> Unit,
    onOpen: (Moment) -> Unit,
    done: (String, String?) -> Unit,
) {
    Card("成长记录") {
        var content by remember { mutableStateOf("") }
        var image by remember { mutableStateOf<ByteArray?>(null) }
        var friendsOnly by remember { mutableStateOf(false) }
        val pick = rememberPicker { image = it }
        Field(content, "记录一下今天") { content = it }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Tapping picks an image when none is attached and removes it otherwise.
            Text(if (image == null) "配图" else "已配图 ✕", color = Pet.primary, fontSize = 12.sp,
                modifier = Modifier.clickable { if (image == null) pick() else image = null })
            Text(if (friendsOnly) "仅好友可见" else "公开", color = Pet.primary, fontSize = 12.sp, modifier = Modifier.clickable { friendsOnly = !friendsOnly })
        }
        // Visibility is sent as "friends" or "public"; text and image are cleared only after a
        // successful add.
        TextButton(enabled = content.isNotBlank(), onClick = {
            onAdd(content.trim(), image, if (friendsOnly) "friends" else "public") { err ->
                done("已发布", err); if (err == null) { content = ""; image = null }
            }
        }) { Text("发布") }
        moments.forEach { mm ->
            val open = ProfileScreenAllMomentsOpen(onOpen, mm)
            val delete = ProfileScreenAllMomentsOnDelete(onDelete, mm)
            Row(verticalAlignment = Alignment.CenterVertically) {
                MomentCard(mm, Modifier.weight(1f).clickable(onClick = open))
                Text("删除", color = Pet.high, fontSize = 12.sp, modifier = Modifier.clickable(onClick = delete).padding(8.dp))
            }
        }
    }
}
