package com.quatalin.catgirl

/** 后端返回的统一错误包装（含 HTTP 状态码与可展示消息）。 */
class ApiException(val code: Int, override val message: String) : Exception(message)
