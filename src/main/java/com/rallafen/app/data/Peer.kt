package com.rallafen.app.data

/** 轻量“公开账户”标识。 */
data class Peer(val userId: Int, val nickname: String, val avatar: String, val avatarUrl: String?)
