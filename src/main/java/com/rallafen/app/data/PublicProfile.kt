package com.rallafen.app.data

/** 他人公开主页(昵称/头像/加入时间 + Ta 的宠物)。 */
data class PublicProfile(
    val id: Int, val nickname: String, val avatar: String, val avatarUrl: String?,
    val joined: String, val postCount: Int, val momentCount: Int,
    val pet: PetProfile?,
    val isFollowing: Boolean = false,   // 我是否已关注 Ta
    val followerCount: Int = 0,          // Ta 的粉丝数
)
