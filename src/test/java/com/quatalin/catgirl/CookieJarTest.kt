/*
 * Checks PersistentCookieJar's host matching and expiry, and how a new jar restores the cookies
 * kept in Prefs for a named host.
 */
package com.quatalin.catgirl

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class CookieJarTest : BackendTest() {
    private val a = "http://a.test/x".toHttpUrl()
    private val b = "http://b.test/x".toHttpUrl()
    private fun PersistentCookieJar.names(url: okhttp3.HttpUrl) = loadForRequest(url).map { it.name }

    @Test fun sendsLiveCookiesToTheirHostOnly() {
        val jar = PersistentCookieJar()
        // Max-Age=0 makes old expire on arrival, so only sid is sent back.
        jar.saveFromResponse(a, listOf(Cookie.parse(a, "sid=1")!!, Cookie.parse(a, "old=2; Max-Age=0")!!))
        assertEquals(listOf("sid"), jar.names(a))
        assertEquals(emptyList<String>(), jar.names(b))
    }

    @Test fun deletedCookieStaysDeletedAfterRestart() {
        // The second sid, with Max-Age=0, removes the first, and a new jar restoring a.test still
        // has none.
        PersistentCookieJar().saveFromResponse(a, listOf(Cookie.parse(a, "sid=1")!!, Cookie.parse(a, "sid=; Max-Age=0")!!))
        assertEquals(emptyList<String>(), PersistentCookieJar().apply { restore("a.test") }.names(a))
    }

    @Test fun restoresTheStoredCookieForTheServerHost() {
        // Restore attaches the stored cookie to whatever host it is given, here b.test.
        Prefs.cookie = "sid=1"
        val jar = PersistentCookieJar()
        jar.restore("b.test")
        assertEquals(listOf("sid"), jar.names(b))
        assertEquals(emptyList<String>(), jar.names(a))
    }
}
