/*
 * Holds OkHttp cookies in a map keyed by name and mirrors them into Prefs.cookie as one string, so
 * a session survives restarts. saveFromResponse stores incoming cookies and rewrites that string.
 * loadForRequest returns unexpired cookies that match the URL. restore rebuilds cookies from the
 * string for one host, and clear wipes both stores. Every method locks the jar, because OkHttp may
 * call it from several threads.
 */
package com.quatalin.catgirl

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** 内存 + 持久的 Cookie 罐：服务端 Set-Cookie 写入，跟随后续请求 */
class PersistentCookieJar : CookieJar {
    /**
     * Keyed only by name, so a later cookie with the same name replaces an earlier one whatever
     * its domain or path.
     */
    private val cookies = mutableMapOf<String, Cookie>() // name -> cookie

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (c in cookies) this.cookies[c.name] = c
        // An expired cookie is one the server deleted, so it is not stored.
        Prefs.cookie = this.cookies.values.filter { it.expiresAt > System.currentTimeMillis() }
            .joinToString("; ") { "${it.name}=${it.value}" }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies.values.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }

    /** 从持久化恢复，有效期 30 天 */
    @Synchronized
    fun restore(host: String) {
        val raw = Prefs.cookie
        if (raw.isBlank() || host.isBlank()) return
        raw.split(*charArrayOf()).forEach {
            val i = it.indexOf('=')
            // Pieces with no '=' or an empty name are skipped.
            if (i > 0) {
                val name = it.substring(0, i).trim()
                val value = it.substring(i + 1).trim()
                // Restored cookies lose their original attributes. Each is bound to the given host
                // with path "/" and expires 2592000000 ms (30 days) from now.
                val cookie = Cookie.Builder().name(name).value(value)
                    .domain(host).path("/")
                    .expiresAt(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
                    .build()
                cookies[name] = cookie
            }
        }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        Prefs.cookie = ""
    }
}
