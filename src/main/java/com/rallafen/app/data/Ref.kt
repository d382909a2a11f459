package com.rallafen.app.data

/** 一条故障参考(代码/标题/设备)。 */
data class Ref(val code: String, val title: String, val equipment: String)
