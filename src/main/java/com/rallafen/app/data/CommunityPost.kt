package com.rallafen.app.data

// ──────────── 数据模型 ────────────

data class CommunityPost(
    val id: Int,
    val userId: Int = 0,
    val nickname: String,
    val avatar: String,                   // emoji 兜底
    val avatarUrl: String? = null,        // 头像图片，null 用 emoji
    val petTag: String,
    val content: String,
    val imageUrl: String?,
    /** 视频链接。 */
    val videoUrl: String? = null,
    /** 视频封面，可能为空。 */
    val videoPoster: String? = null,
    val imageEmoji: String?,
    val likes: Int,
    val comments: Int,
    val liked: Boolean,
    val timeAgo: String,
    val isMine: Boolean = false,
)
