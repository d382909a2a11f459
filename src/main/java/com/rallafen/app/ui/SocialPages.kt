/*
 * Draws the social pages in Compose: a single moment card, another user's profile, the
 * followed-users list, the direct-message inbox, one direct-message conversation and the
 * question-and-answer chat. Each page registers BackHandler with its onBack and passes the same
 * onBack to PageHead, so the system back gesture and the header act alike. Data and flags arrive
 * as parameters and every user action leaves through a callback; only DmPage and ChatPage keep
 * state, the draft being typed. Both share the private Bubble and SendRow helpers.
 */
package com.rallafen.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rallafen.app.UiState
import com.rallafen.app.data.Conversation
import com.rallafen.app.data.DmMessage
import com.rallafen.app.data.FollowUser
import com.rallafen.app.data.Moment
import com.rallafen.app.data.Peer
import com.rallafen.app.data.PublicProfile

/** 一张动态卡片：文字、图片、时间。 */
@Composable
internal fun MomentCard(m: Moment, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so its size or offset acts outside the card's own
    // clip, background and inner padding.
    Column(modifier.fillMaxWidth().clip(petCard).background(Pet.card).padding(12.dp)) {
        Text(m.content, color = Pet.text, fontSize = 13.sp, lineHeight = 20.sp)
        // A null imageUrl draws no image and reserves no space for one.
        m.imageUrl?.let { SmartImage(it, Modifier.padding(top = 6.dp)) }
        // Only visibility equal to "public" shows the bare time; any other value appends the
        // friends-only mark, so timeAgo "3分钟前" with visibility "friends" reads "3分钟前 · 仅好友".
        Text("${m.timeAgo}${if (m.visibility == "public") "" else " · 仅好友"}", color = Pet.textSoft, fontSize = 10.sp)
    }
}

// ----------------------------------------------------------------------------
//  他人主页
// ----------------------------------------------------------------------------
@Composable
fun UserPage(
    user: PublicProfile?,
    moments: List<Moment>,
    onBack: () -> Unit,
    onToggleFollow: () -> Unit,
    onMessage: () -> Unit,
) {
    // Registered before the null check below, so back still works while the profile is loading.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        PageHead(user?.nickname ?: "加载中…", onBack)
        // While user is null only the header is drawn; the page fills in when the caller passes a
        // loaded profile.
        if (user == null) return@Column
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(user.avatarUrl, user.avatar, 56.dp)
                    Spacer(Modifier.width(12.dp))
                    // Weight lets the stats column take whatever width is left after the avatar
                    // and spacer.
                    Column(Modifier.weight(1f)) {
                        Text("帖子 ${user.postCount} · 动态 ${user.momentCount} · 粉丝 ${user.followerCount}", color = Pet.textSoft, fontSize = 12.sp)
                        // A blank join date drops the line instead of showing a bare "加入".
                        if (user.joined.isNotBlank()) Text("${user.joined} 加入", color = Pet.textSoft, fontSize = 11.sp)
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label follows isFollowing as given; tapping only calls onToggleFollow,
                    // and the label changes once the caller supplies an updated user.
                    Pill(if (user.isFollowing) "已关注" else "关注", onToggleFollow)
                    Pill("私信", onMessage)
                }
            }
            // The pet card is added as a list item only when the profile has a pet.
            user.pet?.let { pet ->
                item {
                    Column(Modifier.fillMaxWidth().clip(petCard).background(Pet.card).padding(12.dp)) {
                        Text("Ta 的毛孩：${pet.name}", color = Pet.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(pet.subtitle(), color = Pet.textSoft, fontSize = 12.sp)
                    }
                }
            }
            // Items are keyed by moment id, so LazyColumn throws if two moments share an id.
            items(moments, key = { it.id }) { MomentCard(it) }
        }
    }
}

// ----------------------------------------------------------------------------
//  我的关注
// ----------------------------------------------------------------------------
@Composable
fun FollowingPage(following: List<FollowUser>, onBack: () -> Unit, onOpenUser: (Int) -> Unit) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        // The subtitle is the list size, e.g. three users give "3 人".
        PageHead("关注", onBack, "${following.size} 人")
        if (following.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("还没有关注任何人", color = Pet.textSoft, fontSize = 13.sp)
        } else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clip comes before clickable, so the ripple follows the card shape, and padding comes
            // after it, so the whole card including its padding is tappable.
            items(following, key = { it.id }) { u ->
                Row(Modifier.fillMaxWidth().clip(petCard).background(Pet.card).clickable { onOpenUser(u.id) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(u.avatarUrl, u.avatar)
                    Spacer(Modifier.width(12.dp))
                    Text(u.nickname, color = Pet.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// ----------------------------------------------------------------------------
//  私信：会话列表与对话
// ----------------------------------------------------------------------------
@Composable
fun InboxPage(conversations: List<Conversation>, onBack: () -> Unit, onOpenDm: (Int) -> Unit) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        PageHead("私信", onBack)
        if (conversations.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("还没有私信", color = Pet.textSoft, fontSize = 13.sp)
        } else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keyed by userId: the inbox expects one conversation per peer, and a repeated userId
            // makes LazyColumn throw.
            items(conversations, key = { it.userId }) { c ->
                Row(Modifier.fillMaxWidth().clip(petCard).background(Pet.card).clickable { onOpenDm(c.userId) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(c.avatarUrl, c.avatar)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.nickname, color = Pet.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // The preview is prefixed with "我：" when the last message was sent by this
                        // user and is cut to one line.
                        Text((if (c.fromMe) "我：" else "") + c.last, color = Pet.textSoft, fontSize = 12.sp, maxLines = 1)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(c.timeAgo, color = Pet.textSoft, fontSize = 10.sp)
                        // The badge shows only for a positive unread count; zero hides it.
                        if (c.unread > 0) Text("${c.unread}", color = Pet.card, fontSize = 10.sp,
                            modifier = Modifier.clip(petPill).background(Pet.high).padding(horizontal = 6.dp))
                    }
                }
            }
        }
    }
}

@Composable
fun DmPage(peer: Peer?, messages: List<DmMessage>, sending: Boolean, onBack: () -> Unit, onSend: (String) -> Unit) {
    // The draft lives in remember, so it survives recomposition but is lost when the page leaves
    // composition.
    var text by remember { mutableStateOf("") }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        // ifBlank turns a blank nickname into null, so a null peer, a null nickname or a blank one
        // all fall back to "私信".
        PageHead(peer?.nickname?.ifBlank { null } ?: "私信", onBack)
        // Weight makes the message list fill the space between header and send row, keeping
        // SendRow at the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(messages, key = { it.id }) { m -> Bubble(m.content, m.fromMe) }
        }
        // Sending needs a non-blank draft and no send in flight; the text is trimmed before onSend
        // and the draft cleared, so "  hi " is sent as "hi".
        SendRow(text, { text = it }, enabled = !sending && text.isNotBlank()) { onSend(text.trim()); text = "" }
    }
}

@Composable
private fun Bubble(text: String, mine: Boolean) {
    // The user's own messages align to the end side, the peer's to the start.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(text, color = Pet.text, fontSize = 14.sp, lineHeight = 21.sp,
            modifier = Modifier.widthIn(max = 280.dp).clip(if (mine) petBubbleMine else petBubble)
                .background(if (mine) Pet.primarySoft else Pet.card).padding(12.dp))
    }
}

@Composable
private fun SendRow(text: String, onText: (String) -> Unit, enabled: Boolean, onSend: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Pet.card).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The enabled flag reaches only the button, so the field stays editable while a send is
        // pending.
        OutlinedTextField(text, onText, Modifier.weight(1f), singleLine = true, placeholder = { Text("说点什么…") })
        TextButton(onClick = onSend, enabled = enabled) { Text("发送") }
    }
}

// ----------------------------------------------------------------------------
//  问答：流式回复 + 参考条目
// ----------------------------------------------------------------------------
@Composable
fun ChatPage(state: UiState, onSend: (String) -> Unit, onClear: () -> Unit, onBack: () -> Unit) {
    var text by remember { mutableStateOf("") }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The header sits in a weighted Box so the clear action is pushed to the end of the
            // row.
            Box(Modifier.weight(1f)) { PageHead("问问", onBack) }
            // Padding follows clickable, so the whole padded area around "清空" takes the tap.
            Text("清空", color = Pet.primary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onClear).padding(16.dp))
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.messages, key = { it.id }) { m ->
                Column {
                    // An empty reply that is still streaming shows "…" as a placeholder; an empty
                    // finished reply shows an empty bubble.
                    Bubble(m.text.ifEmpty { if (m.streaming) "…" else "" }, m.fromUser)
                    // Each reference gets its own small line under the bubble, showing code, title
                    // and equipment.
                    m.refs.forEach { r ->
                        Text("📎 ${r.code} ${r.title} · ${r.equipment}", color = Pet.textSoft, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp, top = 2.dp))
                    }
                }
            }
        }
        // Here the button depends only on state.sending, so the draft is passed to onSend exactly
        // as typed, blank or untrimmed, and then cleared.
        SendRow(text, { text = it }, enabled = !state.sending) { onSend(text); text = "" }
    }
}
