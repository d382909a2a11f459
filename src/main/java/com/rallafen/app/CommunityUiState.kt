package com.rallafen.app

import com.rallafen.app.data.Comment
import com.rallafen.app.data.CommunityPost
import com.rallafen.app.data.Conversation
import com.rallafen.app.data.DmMessage
import com.rallafen.app.data.FollowUser
import com.rallafen.app.data.LabReportDetail
import com.rallafen.app.data.LabReportSummary
import com.rallafen.app.data.Moment
import com.rallafen.app.data.MyReport
import com.rallafen.app.data.Peer
import com.rallafen.app.data.PetProfile
import com.rallafen.app.data.PublicProfile
import com.rallafen.app.data.Reminder
import com.rallafen.app.data.TrendItem
import com.rallafen.app.data.UserBrief
import com.rallafen.app.data.UserProfile
import com.rallafen.app.data.VersionInfo

/** 社区/账号/宠物/报告模块的 UI 状态。 */
data class CommunityUiState(
    val posts: List<CommunityPost> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val publishedId: Int? = null,           // 最近一次成功发布的帖子 id
    val commentPost: CommunityPost? = null,
    val comments: List<Comment> = emptyList(),
    val commentsLoading: Boolean = false,
    val sending: Boolean = false,
    val imageUrl: String? = null,
    val uploadingImage: Boolean = false,
    val videoUrl: String? = null,
    val uploadingVideo: Boolean = false,
    val me: UserProfile? = null,
    val savingProfile: Boolean = false,
    val pet: PetProfile? = null,
    val savingPet: Boolean = false,
    val reports: List<LabReportSummary> = emptyList(),
    val reportDetail: LabReportDetail? = null,
    val trend: List<TrendItem> = emptyList(),
    val loggingIn: Boolean = false,
    val authError: String? = null,
    val inviteCode: String = "",
    val friends: List<String> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    val moments: List<Moment> = emptyList(),
    val viewingUser: PublicProfile? = null,
    val viewingMoments: List<Moment> = emptyList(),
    // ↓ 社交功能
    val following: List<FollowUser> = emptyList(),     // 我关注的人
    val conversations: List<Conversation> = emptyList(),// 私信会话
    val dmPeer: Peer? = null,                           // 当前打开的私信对象
    val dmMessages: List<DmMessage> = emptyList(),
    val dmSending: Boolean = false,
    // 新版本信息
    val updateInfo: VersionInfo? = null,
    // ↓ 粉丝
    val followers: List<UserBrief> = emptyList(),      // 粉丝列表
    val followersLoading: Boolean = false,             // 粉丝列表正在加载
    // ↓ 我发布的报告
    val myReports: List<MyReport> = emptyList(),       // 我发布过的报告
    val reportsLoading: Boolean = false               // 正在加载报告
)
