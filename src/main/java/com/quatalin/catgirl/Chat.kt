package com.quatalin.catgirl

/** 一个会话：id + 标题（取自第一句话） */
data class Chat(val id: Int, val title: String)
