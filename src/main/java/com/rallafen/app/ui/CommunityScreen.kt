/*
 * Draws the community tab: a header of pills, an optional error row and the post feed, with report
 * and delete dialogs, the comment page and the publish page drawn over it. Posts, comments and
 * upload results come from CommunityUiState, and every change is a call on CommunityViewModel.
 * Locally the screen tracks only which dialog or editor is open and the text being typed. The
 * comment page appears whenever state.commentPost is set, so anything that opens comments on the
 * view model brings it up here. Avatar, readPicked and Pill are also used by the profile screen.
 */
package com.rallafen.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.rallafen.app.CommunityUiState
import com.rallafen.app.CommunityViewModel
import com.rallafen.app.data.Comment
import com.rallafen.app.data.CommunityPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reason labels listed in the report dialog; the chosen text is passed on as the reason to
 * reportPost.
 */
private val REPORT_REASONS = listOf("广告营销", "色情低俗", "虐待动物", "人身攻击", "虚假信息", "其他")

/** 头像：有图片用图片，否则用 emoji。 */
@Composable
internal fun Avatar(url: String?, emoji: String, size: Dp = 38.dp, modifier: Modifier = Modifier) {
    // With a URL the picture is cropped to fill the circle; otherwise the emoji is drawn at half
    // the size, so 38.dp gives 19.sp, and a blank emoji falls back to a paw.
    Box(modifier.size(size).clip(CircleShape).background(Pet.primarySoft), contentAlignment = Alignment.Center) {
        if (url != null) AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(emoji.ifBlank { "🐾" }, fontSize = (size.value / 2).sp)
    }
}

/** 读取所选图片的字节；读不到时提示并返回 null。 */
internal suspend fun readPicked(context: Context, uri: Uri): ByteArray? {
    // The bytes are read on the IO dispatcher; the toast runs after withContext returns, back on
    // the caller's dispatcher, and callers skip their upload when null comes back.
    val bytes = withContext(Dispatchers.IO) { readVideoBytes(context, uri) }
    if (bytes == null) Toast.makeText(context, "读取图片失败", Toast.LENGTH_SHORT).show()
    return bytes
}

// ----------------------------------------------------------------------------
//  社区首页：帖子流、点赞、评论、发帖、举报、删除
// ----------------------------------------------------------------------------
@Composable
fun CommunityScreen(
    state: CommunityUiState,
    vm: CommunityViewModel,
    onOpenUser: (Int) -> Unit,
    onOpenMyReports: () -> Unit,
    onOpenChat: () -> Unit,
) {
    val context = LocalContext.current
    var editing by remember { mutableStateOf(false) }
    // Kept as a MutableState object, not a delegated var, so ReasonPicker and ReportDismissButton
    // receive the state itself along with the dialog.
    val reporting = remember { mutableStateOf(false) }
    // The target stays set after the dialog closes; the dialog shows only while reporting is true
    // as well.
    var reportTarget by remember { mutableStateOf<CommunityPost?>(null) }
    var deleteTarget by remember { mutableStateOf<CommunityPost?>(null) }

    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        Row(Modifier.fillMaxWidth().padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("毛孩社区", color = Pet.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Pill("问问", onOpenChat)
            Spacer(Modifier.width(6.dp))
            Pill("举报记录", onOpenMyReports)
            Spacer(Modifier.width(6.dp))
            Pill("发帖") { editing = true }
        }
        // The error row stays until the state's error is cleared, and its retry text calls
        // refresh.
        state.error?.let { err ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(petCard).background(Pet.primarySoft).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(err, color = Pet.high, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text("重试", color = Pet.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { vm.refresh() })
            }
        }
        // The spinner replaces the list only when loading with no posts yet, so a refresh over a
        // loaded feed keeps the posts visible.
        if (state.loading && state.posts.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Pet.primary) }
        } else LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This branch runs only when not loading with an empty list, so the empty hint never
            // shows together with the spinner.
            if (state.posts.isEmpty()) item { Text("还没有帖子，来发第一条吧", color = Pet.textSoft, fontSize = 13.sp) }
            // Items are keyed by post id, so each card's remembered menu and playing state stays
            // with its post when the list changes order.
            items(state.posts, key = { it.id }) { p ->
                PostCard(p, onOpenUser, onLike = { vm.toggleLike(p.id) }, onComments = { vm.openComments(p) },
                    onReport = { reportTarget = p; reporting.value = true }, onDelete = { deleteTarget = p })
            }
        }
    }

    // Copied into a local val so the null check smart-casts inside the dialog's lambdas.
    val target = reportTarget
    if (reporting.value && target != null) {
        AlertDialog(
            onDismissRequest = { reporting.value = false },
            title = { Text("举报帖子") },
            text = { ReasonPicker(REPORT_REASONS, { reason, done -> vm.reportPost(target.id, reason, done) }, context, reporting) },
            confirmButton = { ReportDismissButton(reporting) },
            containerColor = Pet.card,
        )
    }
    // The dialog closes right after deletePost is called, without waiting for its result.
    deleteTarget?.let { p ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("删除这条帖子？") },
            text = { Text("删除后不能恢复", color = Pet.textSoft) },
            confirmButton = { TextButton(onClick = { vm.deletePost(p.id); deleteTarget = null }) { Text("删除", color = Pet.high) } },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消") } },
            containerColor = Pet.card,
        )
    }
    // Drawn after the feed and dialogs, so the comment page covers them, and the publish page,
    // drawn last, covers everything.
    state.commentPost?.let { CommentsPage(it, state, vm) }
    if (editing) PublishPage(state, vm, onClose = { editing = false })
}

@Composable
internal fun Pill(text: String, onClick: () -> Unit) {
    Text(text, color = Pet.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(petPill).background(Pet.primarySoft).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp))
}

@Composable
private fun PostCard(
    p: CommunityPost,
    onOpenUser: (Int) -> Unit,
    onLike: () -> Unit,
    onComments: () -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
) {
    // Menu and playing flags are per card, so opening one card's menu or video leaves the others
    // unchanged.
    var menu by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().clip(petCard).background(Pet.card).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(p.avatarUrl, p.avatar, modifier = Modifier.clickable { onOpenUser(p.userId) })
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).clickable { onOpenUser(p.userId) }) {
                Text(p.nickname, color = Pet.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(p.timeAgo, color = Pet.textSoft, fontSize = 11.sp)
            }
            if (p.petTag.isNotBlank()) Text("#${p.petTag}", color = Pet.mint, fontSize = 11.sp,
                modifier = Modifier.clip(petPill).background(Pet.mintSoft).padding(horizontal = 8.dp, vertical = 2.dp))
            Box {
                Text("⋯", color = Pet.textSoft, fontSize = 18.sp, modifier = Modifier.clickable { menu = true }.padding(horizontal = 8.dp))
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("举报") }, onClick = { menu = false; onReport() })
                    // Anyone can report a post, but delete is offered only when the post is marked
                    // isMine.
                    if (p.isMine) DropdownMenuItem(text = { Text("删除", color = Pet.high) }, onClick = { menu = false; onDelete() })
                }
            }
        }
        if (p.content.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(p.content, color = Pet.text, fontSize = 14.sp, lineHeight = 21.sp)
        }
        when {
            // The first matching branch wins: a video hides any image, and an image hides the
            // emoji.
            p.videoUrl != null -> {
                Spacer(Modifier.height(8.dp))
                // The factory runs once when playing turns true: it sets the URI, makes the player
                // loop once prepared and starts playback at once.
                if (playing) AndroidView(
                    factory = { VideoView(it).apply { setVideoURI(Uri.parse(p.videoUrl)); setOnPreparedListener { mp -> mp.isLooping = true }; start() } },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16 / 9f).clip(petBubble),
                ) else Box(Modifier.fillMaxWidth().clickable { playing = true }, contentAlignment = Alignment.Center) {
                    // Before the tap the poster is shown, or a 16:9 peach box when there is none,
                    // with the play label centred on top.
                    if (p.videoPoster != null) SmartImage(p.videoPoster)
                    else Box(Modifier.fillMaxWidth().aspectRatio(16 / 9f).clip(petBubble).background(Pet.peach))
                    Text("▶ 播放视频", color = Pet.text, fontSize = 13.sp,
                        modifier = Modifier.clip(petPill).background(Pet.card).padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
            p.imageUrl != null -> { Spacer(Modifier.height(8.dp)); SmartImage(p.imageUrl) }
            p.imageEmoji != null -> Text(p.imageEmoji, fontSize = 48.sp, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heart is filled and tinted when liked; tapping the count calls onLike.
            Text("${if (p.liked) "♥" else "♡"} ${p.likes}", color = if (p.liked) Pet.primary else Pet.textSoft, fontSize = 13.sp,
                modifier = Modifier.clickable(onClick = onLike).padding(end = 18.dp))
            Text("💬 ${p.comments}", color = Pet.textSoft, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onComments))
        }
    }
}

// 评论页：打开时轮询；回复某条评论；可附一张图
@Composable
private fun CommentsPage(post: CommunityPost, state: CommunityUiState, vm: CommunityViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var replyTo by remember { mutableStateOf<Comment?>(null) }
    var imageUrl by remember { mutableStateOf<String?>(null) }
    // True while an upload is in flight; it changes the attachment hint and keeps the send button
    // disabled.
    var uploading by remember { mutableStateOf(false) }
    // Picking runs in the screen's coroutine scope: the bytes are read, the upload is awaited and
    // its URL stored. A null URL leaves nothing attached and shows a toast; unreadable bytes end
    // the coroutine before any upload.
    val pick = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        if (uri != null) scope.launch {
            val bytes = readPicked(context, uri) ?: return@launch
            uploading = true
            imageUrl = vm.uploadCommentImage(bytes)
            uploading = false
            if (imageUrl == null) Toast.makeText(context, "图片上传失败", Toast.LENGTH_SHORT).show()
        }
    }
    // Back closes comments through the view model, which clears commentPost and so removes this
    // page.
    BackHandler { vm.closeComments() }
    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        // The subtitle shows the author's nickname and the first 16 characters of the post text.
        PageHead("评论", vm::closeComments, "${post.nickname}：${post.content.take(16)}")
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The loading line replaces only the empty hint; comments already in state are still
            // listed below it.
            if (state.commentsLoading) item { Text("加载中…", color = Pet.textSoft, fontSize = 13.sp) }
            else if (state.comments.isEmpty()) item { Text("还没有评论", color = Pet.textSoft, fontSize = 13.sp) }
            items(state.comments, key = { it.id }) { c ->
                val parent = c.parentId?.let { id -> state.comments.firstOrNull { it.id == id } }
                Row(Modifier.fillMaxWidth().padding(start = if (c.parentId != null) 28.dp else 0.dp)) {
                    Avatar(c.avatarUrl, c.avatar, 30.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.nickname + (parent?.let { " 回复 @${it.nickname}" } ?: ""), color = Pet.textSoft, fontSize = 11.sp)
                        Text(c.content, color = Pet.text, fontSize = 13.sp)
                        c.imageUrl?.let { SmartImage(it, Modifier.padding(top = 4.dp).width(160.dp)) }
                        // Tapping the time line makes this comment the reply target; the chip
                        // below shows it and clears it when tapped.
                        Text("${c.timeAgo} · 回复", color = Pet.textSoft, fontSize = 10.sp, modifier = Modifier.clickable { replyTo = c })
                    }
                }
            }
        }
        replyTo?.let { Text("回复 @${it.nickname}  ✕", color = Pet.primary, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 16.dp).clickable { replyTo = null }) }
        // The chip shows while uploading or once an image is attached, and tapping it clears the
        // attached URL.
        if (imageUrl != null || uploading) Text(if (uploading) "图片上传中…" else "已附图片  ✕", color = Pet.primary, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 16.dp).clickable { imageUrl = null })
        Row(Modifier.fillMaxWidth().background(Pet.card).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🖼", fontSize = 20.sp, modifier = Modifier.clickable {
                pick.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly))
            }.padding(8.dp))
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("说点什么…") }, singleLine = true)
            // Sending needs no send in progress, no upload running, and either non-blank text or
            // an image, so an image-only comment goes out with empty text. Text, reply target and
            // image are cleared as soon as sendComment is called, not after it succeeds.
            TextButton(enabled = !state.sending && !uploading && (text.isNotBlank() || imageUrl != null), onClick = {
                vm.sendComment(text.trim(), replyTo?.id, imageUrl); text = ""; replyTo = null; imageUrl = null
            }) { Text("发送") }
        }
    }
}

// 发帖：文字 + 宠物标签 + 一张图或一段视频
@Composable
private fun PublishPage(state: CommunityUiState, vm: CommunityViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf("") }
    // Picked image bytes go to uploadImage; the attached URL lives in view-model state, which is
    // why the chip below reads state.imageUrl and clearImage removes it.
    val pickImage = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { readPicked(context, uri)?.let(vm::uploadImage) }
    }
    // Picked videos are handed to handlePickedVideo together with uploadVideo.
    val pickVideo = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { handlePickedVideo(context, uri, vm::uploadVideo) }
    }
    // publishedId is a one-shot signal: close the editor, then reset it.
    LaunchedEffect(state.publishedId) {
        if (state.publishedId != null) { vm.consumePublished(); onClose() }
    }
    // Back closes the editor, and the typed text and tag are lost because they are remembered only
    // inside this page.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(Pet.cream)) {
        PageHead("发帖", onClose)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth().height(140.dp), placeholder = { Text("分享毛孩子的日常…") })
            OutlinedTextField(tag, { tag = it }, Modifier.fillMaxWidth(), placeholder = { Text("宠物标签，如 猫 / 狗") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill(if (state.uploadingImage) "图片上传中…" else "添加图片") { pickImage.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }
                Pill(if (state.uploadingVideo) "视频上传中…" else "添加视频") { pickVideo.launch(PickVisualMediaRequest(PickVisualMedia.VideoOnly)) }
            }
            if (state.imageUrl != null) Text("已添加图片  ✕", color = Pet.primary, fontSize = 12.sp, modifier = Modifier.clickable { vm.clearImage() })
            if (state.videoUrl != null) Text("已添加视频  ✕", color = Pet.primary, fontSize = 12.sp, modifier = Modifier.clickable { vm.clearVideo() })
            // Publishing needs non-blank text, so media alone cannot be posted, and it stays
            // disabled while an image or video upload runs.
            TextButton(
                enabled = content.isNotBlank() && !state.uploadingImage && !state.uploadingVideo,
                onClick = { vm.publish(content.trim(), tag.trim()) },
            ) { Text("发布", fontWeight = FontWeight.Bold) }
        }
    }
}
