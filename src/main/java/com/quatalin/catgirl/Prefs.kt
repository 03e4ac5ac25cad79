/*
 * Wraps one private SharedPreferences file behind typed properties. init must run before any
 * property is read or written, otherwise the lateinit sp throws. Setters use apply, so later reads
 * see the new value at once while the disk write finishes in the background.
 */
package com.quatalin.catgirl

import android.content.Context
import android.content.SharedPreferences

/** 持久化配置（登录态、字体大小、服务器地址等） */
object Prefs {
    private const val NAME = ""
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    var serverUrl: String
        get() = (sp.getString("server_url", "") ?: "").ifBlank { "" }.trimEnd(*charArrayOf())
        set(v) = sp.edit().putString("server_url", v.trimEnd(*charArrayOf())).apply()

    var cookie: String
        get() = sp.getString("cookie", "") ?: ""
        set(v) = sp.edit().putString("cookie", v).apply()

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) = sp.edit().putString("username", v).apply()

    /**
     * Defaults to 15, and ChatAdapter uses it as the bubble text size in sp.
     */
    var fontSize: Int
        get() = sp.getInt("font_size", 15)
        set(v) = sp.edit().putInt("font_size", v).apply()

    var showTime: Boolean
        get() = sp.getBoolean("show_time", true)
        set(v) = sp.edit().putBoolean("show_time", v).apply()

    /**
     * Only the login state is removed; the server address, font size and time display settings
     * stay.
     */
    fun clearSession() {
        sp.edit().remove("cookie").remove("username").apply()
    }
}
