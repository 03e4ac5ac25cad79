package com.quatalin.catgirl

/** 服务器配置 */
object ServerConfig {
    /** 默认后端地址 */
    const val DEFAULT_BASE_URL = ""

    /** 版本检测/更新下载地址基底 */
    const val UPDATE_BASE = ""
}
