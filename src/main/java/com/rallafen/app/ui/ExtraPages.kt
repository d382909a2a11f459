/*
 * Renders two secondary pages, a follower list and the user's own report history, as stateless
 * composables that take an already-loaded list plus a loading flag and send every action out
 * through callbacks. Each page registers a back handler and draws the shared header with a
 * subtitle derived from the data. It then picks one of three bodies: a loading placeholder, an
 * empty-state message, or a lazy list keyed by item id. Row composables turn each item into a
 * clickable card, and the follower row adds a follow toggle that is left out for the current user.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.rallafen.app.data.MyReport
import com.rallafen.app.data.UserBrief

/** 二级页通用头部：返回 + 标题 + 副标题 */
@Composable
internal fun PageHead(title: String, onBack: () -> Unit, subtitle: String = "") {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("← 返回", color = Pet.primary, fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onBack))
        Spacer(Modifier.height(10.dp))
        // Bottom alignment lines up the lower edges of the 20sp title and the 12sp subtitle.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(title, color = Pet.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A blank subtitle, which is the default and what both pages pass while loading, draws
            // nothing, not even the 8dp gap.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Text(subtitle, color = Pet.textSoft, fontSize = 12.sp)
            }
        }
    }
}

// ----------------------------------------------------------------------------
//  粉丝列表
// ----------------------------------------------------------------------------
@Composable
fun FollowersPage(
    followers: List<UserBrief>,
    loading: Boolean,
    onBack: () -> Unit,
    onOpenUser: (Int) -> Unit,
    onToggleFollow: (Int) -> Unit,
) {
    // Routes the system back gesture to the same onBack as the header link, so both exits behave
    // alike.
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(Pet.cream)) {
        // The count is hidden while loading, so "0 人" does not show before the list arrives.
        PageHead("粉丝", onBack, if (loading) "" else "${followers.size} 人")
        // Loading is checked first, so an empty list during loading shows the loading text, not
        // the empty message.
        when {
            loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = Pet.textSoft, fontSize = 13.sp)
            }
            followers.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有粉丝", color = Pet.textSoft, fontSize = 13.sp)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each row's state tied to its user across list changes; ids
                // must be unique, because LazyColumn throws on duplicate keys.
                items(followers, key = { it.id }) { u ->
                    FollowerRow(u, onOpenUser, onToggleFollow)
                }
            }
        }
    }
}

@Composable
private fun FollowerRow(u: UserBrief, onOpenUser: (Int) -> Unit, onToggleFollow: (Int) -> Unit) {
    // Tapping anywhere on the card opens the user. The clip comes before background and clickable,
    // so the fill and the ripple follow the card shape.
    Row(
        modifier = Modifier.fillMaxWidth().clip(petCard).background(Pet.card)
            .clickable { onOpenUser(u.id) }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(42.dp).clip(CircleShape).background(Pet.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            // Without avatarUrl the row shows u.avatar as 20sp text; with it, the image is cropped
            // to fill the 42dp circle.
            if (u.avatarUrl != null) AsyncImage(model = u.avatarUrl, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(u.avatar, fontSize = 20.sp)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name column the leftover width, which pins the trailing label to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(u.nickname, color = Pet.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("帖子 ${u.posts} · ${u.followedAt}关注", color = Pet.textSoft, fontSize = 11.sp)
        }
        // The user's own entry gets a plain label and no toggle, so onToggleFollow is never called
        // with that entry's id.
        if (u.isMe) {
            Text("我", color = Pet.textSoft, fontSize = 11.sp)
        } else {
            // With isFollowing true the pill reads "已关注" in soft text on cream; with it false it
            // reads "回关" in primary on primarySoft. The pill's own clickable takes the tap, so
            // toggling does not also open the user.
            val label = if (u.isFollowing) "已关注" else "回关"
            val color = if (u.isFollowing) Pet.textSoft else Pet.primary
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = color,
                modifier = Modifier.clip(petPill)
                    .background(if (u.isFollowing) Pet.cream else Pet.primarySoft)
                    .clickable { onToggleFollow(u.id) }
                    .padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}

// ----------------------------------------------------------------------------
//  我的举报记录
// ----------------------------------------------------------------------------
@Composable
fun MyReportsPage(
    reports: List<MyReport>,
    loading: Boolean,
    onBack: () -> Unit,
    onOpenPost: (Int) -> Unit,
) {
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().background(Pet.cream)) {
        val pending = reports.count { !it.handled }
        // Subtitle example: 3 reports with 1 unhandled gives "待处理 1 条", and all handled gives
        // "全部已处理". Loading or an empty list gives a blank subtitle, which leaves the body to
        // explain.
        PageHead("举报记录", onBack,
            if (loading) "" else if (pending > 0) "待处理 $pending 条" else if (reports.isNotEmpty()) "全部已处理" else "")
        when {
            loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = Pet.textSoft, fontSize = 13.sp)
            }
            reports.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("还没有举报记录", color = Pet.textSoft, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("在帖子里点「举报」会记在这里", color = Pet.textSoft, fontSize = 11.sp)
                }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by report id, so ids must be unique in the list.
                items(reports, key = { it.id }) { r ->
                    ReportRow(r, onOpenPost)
                }
            }
        }
    }
}

@Composable
private fun ReportRow(r: MyReport, onOpenPost: (Int) -> Unit) {
    // The card opens the reported post through r.postId, not the report's own id.
    Column(
        modifier = Modifier.fillMaxWidth().clip(petCard).background(Pet.card)
            .clickable { onOpenPost(r.postId) }.padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // r.result is shown as given; handled only picks the colours: mint for handled,
            // primary for pending.
            Text(r.result, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                color = if (r.handled) Pet.mint else Pet.primary,
                modifier = Modifier.clip(petPill)
                    .background(if (r.handled) Pet.mintSoft else Pet.primarySoft)
                    .padding(horizontal = 8.dp, vertical = 2.dp))
            Spacer(Modifier.width(8.dp))
            Text("理由：${r.reason}", color = Pet.textSoft, fontSize = 11.sp)
            // The weighted spacer pushes timeAgo to the right edge.
            Spacer(Modifier.weight(1f))
            Text(r.timeAgo, color = Pet.textSoft, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        // Blank post content is replaced by "（无文字内容）", so the line never ends in a bare colon.
        Text("${r.postAuthor}：${r.postContent.ifBlank { "（无文字内容）" }}",
            color = Pet.text, fontSize = 13.sp, lineHeight = 20.sp)
        if (r.hasVideo || r.hasImage) {
            Spacer(Modifier.height(6.dp))
            // Video takes precedence: a post with both video and image shows only "含视频".
            Text(if (r.hasVideo) "含视频" else "含图片", color = Pet.textSoft, fontSize = 11.sp)
        }
    }
}
