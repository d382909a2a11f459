/*
 * Builds the app's root screen. It collects the state flows of three view models and hands them to
 * one of three tabs. In the same Box it draws the top page of an overlay stack, a chat page and an
 * update dialog over that tab. Tabs and overlays do not change data themselves; they pass events
 * back as callbacks that call the view models or push and pop overlays. The only local state is
 * the selected tab, whether chat is open, the overlay stack and the palette id, which is also
 * written to shared preferences.
 */
package com.rallafen.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rallafen.app.ui.ChatPage
import com.rallafen.app.ui.CommunityScreen
import com.rallafen.app.ui.DmPage
import com.rallafen.app.ui.FollowersPage
import com.rallafen.app.ui.FollowingPage
import com.rallafen.app.ui.InboxPage
import com.rallafen.app.ui.LabScreen
import com.rallafen.app.ui.MyReportsPage
import com.rallafen.app.ui.Overlay
import com.rallafen.app.ui.OverlayStack
import com.rallafen.app.ui.Palettes
import com.rallafen.app.ui.Pet
import com.rallafen.app.ui.ProfileScreen
import com.rallafen.app.ui.SettingsPage
import com.rallafen.app.ui.TabHomePaw
import com.rallafen.app.ui.TabPaw
import com.rallafen.app.ui.TabTube
import com.rallafen.app.ui.UserPage
import com.rallafen.app.ui.petShapes
import java.time.LocalDate

/** 主界面：三个标签页（社区 / 化验单 / 我的），上面叠着 OverlayStack 里的二级页。 */
@Composable
fun MainScreen(
    chatVm: ChatViewModel = viewModel(),
    vm: CommunityViewModel = viewModel(),
    labVm: LabViewModel = viewModel(),
) {
    val context = LocalContext.current
    // The same file and "palette_id" key are read here and written by the Settings overlay's
    // palette callback; when the key is missing, palette 0 is used.
    val prefs = remember { context.getSharedPreferences("rallafen", Context.MODE_PRIVATE) }
    // Pet's roles are plain vars, so the palette is applied before drawing and the whole tree is
    // keyed on it to draw again in the new colours.
    var paletteId by remember { mutableIntStateOf(prefs.getInt("palette_id", 0)) }
    Pet.apply(Palettes.byId(paletteId))
    val pkg = remember {
        context.packageManager.getPackageInfo(context.packageName, 0)
    }
    // On API 28 and later the long version code is narrowed to Int, and older systems read the
    // deprecated int field, so checkUpdate gets an Int either way.
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode.toInt() else @Suppress("DEPRECATION") pkg.versionCode
    // Keyed on Unit and placed outside key(paletteId), so the update check runs once when
    // MainScreen enters composition and does not run again on recomposition or on a palette
    // change.
    LaunchedEffect(Unit) { vm.checkUpdate(versionCode) }

    val state by vm.state.collectAsState()
    val chat by chatVm.state.collectAsState()
    val lab by labVm.state.collectAsState()
    // Held with remember rather than rememberSaveable, so unlike tab and chatOpen the stack starts
    // empty again when the activity is recreated.
    val stack = remember { OverlayStack() }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var chatOpen by rememberSaveable { mutableStateOf(false) }
    val toast: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    // The own user id is taken from the first loaded feed post marked isMine; when no such post is
    // loaded it is 0, and that value reaches ProfileScreen as myUserId.
    val myId = state.posts.firstOrNull { it.isMine }?.userId ?: 0

    // Everything remembered inside this key, such as open dialogs or half-typed text, is dropped
    // when the palette changes, while tab, chatOpen and the stack are declared above it and
    // survive.
    key(paletteId) { MaterialTheme(
        colorScheme = lightColorScheme(primary = Pet.primary, secondary = Pet.mint, background = Pet.cream, surface = Pet.card),
        shapes = petShapes,
    ) {
        Box(Modifier.fillMaxSize().background(Pet.cream).statusBarsPadding().navigationBarsPadding()) {
            Column(Modifier.fillMaxSize()) {
                // Weight 1 gives the tab body all the height left over after the tab bar.
                Box(Modifier.weight(1f)) {
                    // Tab 0 is the feed, 1 the lab report and any other value the profile.
                    // ProfileScreen takes state fields and callbacks by position. Its unread count
                    // is the sum over all conversations. Register and login get empty completion
                    // callbacks. Saving a pet calls savePet when no new avatar bytes are given and
                    // savePetWithAvatar otherwise.
                    when (tab) {
                        0 -> CommunityScreen(state, vm, onOpenUser = { stack.push(Overlay.User(it)) },
                            onOpenMyReports = { stack.push(Overlay.MyReports) }, onOpenChat = { chatOpen = true })
                        // When the recognised date is blank, the current date from LocalDate.now()
                        // is saved instead; the save result boolean picks the success or failure
                        // toast.
                        1 -> LabScreen(lab, labVm::analyze, labVm::reset, state.pet?.name) { r, text ->
                            vm.saveLabReport(r.items, r.abnormal, text, r.confidence, r.date.ifBlank { LocalDate.now().toString() }) { ok ->
                                toast(if (ok) "已保存到档案" else "保存失败")
                            }
                        }
                        else -> ProfileScreen(
                            state.error, state.conversations.sumOf { it.unread }, state.me, state.savingProfile,
                            state.pet, state.savingPet, state.reports, state.reportDetail, state.trend,
                            state.loggingIn, state.authError,
                            vm::openReport, vm::saveProfile,
                            { pet, avatar -> if (avatar == null) vm.savePet(pet) else vm.savePetWithAvatar(pet, avatar) { it?.let(toast) } },
                            { vm.uploadAvatar(it) { err -> err?.let(toast) } },
                            vm::closeReport, vm::loadTrend, vm::sendCode,
                            { u, p, n -> vm.register(u, p, n) {} },
                            { stack.push(Overlay.Settings) },
                            state.inviteCode, state.friends, vm::redeemInvite, vm::bindPhone,
                            { u, p -> vm.login(u, p) {} }, { ph, c -> vm.loginByPhone(ph, c) {} },
                            vm::deleteReminder, state.reminders, vm::addReminder, vm::completeReminder,
                            state.moments, vm::addMomentWithImage, vm::deleteMoment,
                            { stack.push(Overlay.User(it)) }, state.following, { stack.push(Overlay.Dm(it)) },
                            { stack.push(Overlay.Followers(it)) }, state.conversations, stack::push,
                            { stack.push(Overlay.Messages) }, vm::resetPassword, { stack.push(Overlay.MyReports) },
                            myId, toast,
                        )
                    }
                }
                // The tab bar sits below the weighted body, so it always keeps its own height at
                // the bottom.
                TabBar(tab) { tab = it }
            }

            // Only the top overlay is drawn. Pushing an overlay removes the branch below it from
            // composition, so each branch's LaunchedEffect runs again when a pop makes that
            // overlay the top one.
            when (val o = stack.current) {
                is Overlay.User -> {
                    // Keyed on the user id, so a User overlay for a different user loads that
                    // user's data even if the branch stays in composition.
                    LaunchedEffect(o.userId) { vm.openUser(o.userId) }
                    UserPage(state.viewingUser, state.viewingMoments,
                        onBack = { vm.closeUser(); stack.pop() },
                        onToggleFollow = { vm.toggleFollow(o.userId) },
                        onMessage = { stack.push(Overlay.Dm(o.userId)) })
                }
                // The account text falls back from username to phone to an empty string; logged in
                // means either one is set, the same rule ProfileScreen uses.
                Overlay.Settings -> SettingsPage(
                    baseUrl = chat.baseUrl,
                    versionName = pkg.versionName.orEmpty(),
                    account = state.me?.username ?: state.me?.phone ?: "",
                    loggedIn = state.me?.username != null || state.me?.phone != null,
                    onBack = { stack.pop() },
                    onSaveBaseUrl = { chatVm.setBaseUrl(it); vm.refresh(); vm.loadMe() },
                    onLogout = { vm.logout(); stack.pop() },
                    paletteId = paletteId,
                    onPaletteChange = { prefs.edit().putInt("palette_id", it).apply(); paletteId = it },
                )
                Overlay.Messages -> {
                    // Conversations are loaded again each time the inbox becomes the top overlay.
                    LaunchedEffect(Unit) { vm.loadConversations() }
                    InboxPage(state.conversations, onBack = { stack.pop() }, onOpenDm = { stack.push(Overlay.Dm(it)) })
                }
                is Overlay.Dm -> {
                    LaunchedEffect(o.userId) { vm.openDm(o.userId) }
                    DmPage(state.dmPeer, state.dmMessages, state.dmSending,
                        onBack = { vm.closeDm(); stack.pop() }, onSend = vm::sendDm)
                }
                Overlay.MyReports -> {
                    LaunchedEffect(Unit) { vm.openMyReports() }
                    MyReportsPage(state.myReports, state.reportsLoading,
                        onBack = { vm.closeMyReports(); stack.pop() },
                        onOpenPost = { id ->
                            val post = state.posts.firstOrNull { it.id == id }
                            if (post == null) toast("帖子已下架或已删除") else {
                                // Order matters here: close the reports list, drop every overlay
                                // rather than just one, switch to the feed tab, then set the
                                // comment post so CommunityScreen draws its comment page. Only
                                // posts already in the loaded feed can be opened; any other id
                                // gets the removed-post toast.
                                vm.closeMyReports(); stack.clear(); tab = 0; vm.openComments(post)
                            }
                        })
                }
                is Overlay.Followers -> {
                    // Reloaded when my following list changes, i.e. after a follow toggle lands.
                    LaunchedEffect(o.userId, state.following) { vm.openFollowers(o.userId) }
                    FollowersPage(state.followers, state.followersLoading,
                        onBack = { vm.closeFollowers(); stack.pop() },
                        onOpenUser = { stack.push(Overlay.User(it)) },
                        onToggleFollow = vm::toggleFollow)
                }
                Overlay.Following -> {
                    LaunchedEffect(Unit) { vm.loadFollowing() }
                    FollowingPage(state.following, onBack = { stack.pop() }, onOpenUser = { stack.push(Overlay.User(it)) })
                }
                // Chat is shown only when no overlay is on the stack, so an overlay always covers
                // it; its back action only clears chatOpen.
                null -> if (chatOpen) ChatPage(chat, chatVm::send, chatVm::clear, onBack = { chatOpen = false })
            }
            // Back pops one overlay at a time while any exist; with an empty stack this handler is
            // disabled and does not take the back press.
            BackHandler(enabled = !stack.isEmpty) { stack.pop() }

            // The size is bytes divided by 1048576, so 5242880 bytes shows as "5.0 MB". Download
            // opens downloadUrl with ACTION_VIEW inside runCatching, so a failure to start an
            // activity is swallowed, and the dialog is dismissed in both cases.
            state.updateInfo?.let { info ->
                AlertDialog(
                    onDismissRequest = vm::dismissUpdate,
                    title = { Text("发现新版本 ${info.versionName}") },
                    text = {
                        Text("大小 %.1f MB\n\n%s".format(info.size / 1048576.0, info.notes), color = Pet.text, fontSize = 13.sp)
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))) }
                            vm.dismissUpdate()
                        }) { Text("下载") }
                    },
                    dismissButton = { TextButton(onClick = vm::dismissUpdate) { Text("以后再说") } },
                    containerColor = Pet.card,
                )
            }
        }
    } }
}

/**
 * Draws three equal-width entries whose index is the value MainScreen's when(tab) switches on; the
 * selected entry's icon and label use the primary colour.
 */
@Composable
private fun TabBar(tab: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().background(Pet.card).padding(vertical = 6.dp)) {
        listOf("社区", "化验单", "我的").forEachIndexed { i, label ->
            val color = if (tab == i) Pet.primary else Pet.textSoft
            Column(
                Modifier.weight(1f).clickable { onSelect(i) }.padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (i) {
                    0 -> TabHomePaw(tab == i, color)
                    1 -> TabTube(tab == i, color)
                    else -> TabPaw(tab == i, color)
                }
                Text(label, color = color, fontSize = 11.sp)
            }
        }
    }
}
