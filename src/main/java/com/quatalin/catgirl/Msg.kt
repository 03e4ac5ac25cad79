package com.quatalin.catgirl

/** 一条消息：role(user/assistant) + content，可选时间戳（默认 0） */
data class Msg(val role: String, val content: String, val ts: Long = 0)
