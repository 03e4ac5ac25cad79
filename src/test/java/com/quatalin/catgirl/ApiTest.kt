/*
 * Points Api at a MockWebServer whose queued replies are used one per request, in order. It checks
 * the error message built from each status and body. It checks that POSTs fetch a CSRF token from
 * csrf.php and send it while GETs do not, and that a fresh token is fetched after a 403. It also
 * checks how streamChat splits a server-sent event stream into pieces, errors and its end.
 */
package com.quatalin.catgirl

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Api's rules against scripted replies. */
class ApiTest : BackendTest() {
    private val web = MockWebServer()

    @Before fun pointAtScript() { web.start(); Api.setServer(web.url("/").toString()) }
    @After fun stop() = web.shutdown()

    private fun reply(code: Int, body: String = "") = web.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test fun errorMessagesFollowTheStatus() {
        val expected = mapOf(401 to "请先登录", 404 to "接口不存在（404）：请确认服务器地址包含正确的子目录",
            403 to "请求被拒绝（CSRF 或权限）", 400 to "名字太短", 500 to "请求失败（500）")
        reply(401, """{"message":"x"}"""); reply(404, """{"message":"x"}"""); reply(403)
        reply(400, """{"message":"名字太短"}"""); reply(500, "<html>")
        // mapOf keeps insertion order, so the statuses are checked in the order their replies were
        // queued.
        for ((code, message) in expected) {
            // A call that succeeded would give null here, and the cast would fail the test.
            val e = runCatching { runBlocking { Api.getJson("a.php") } }.exceptionOrNull() as ApiException
            assertEquals(code to message, e.code to e.message)
        }
    }

    @Test fun csrfTokenGoesOnPostsOnly() {
        reply(200, """{"csrf_token":"t1"}"""); reply(200, "{}"); reply(200, "{}")
        runBlocking { Api.postForm("a.php", mapOf("k" to "v")); Api.getJson("b.php") }
        val requests = List(3) { web.takeRequest() }
        assertEquals(listOf("GET /csrf.php", "POST /a.php", "GET /b.php"), requests.map { "${it.method} ${it.path}" })
        assertEquals(listOf(null, "t1", null), requests.map { it.getHeader("X-CSRF-Token") })
    }

    @Test fun refusedTokenIsFetchedAgain() {
        // Replies in order: token t1, a 403 for the first post, token t2, then success.
        reply(200, """{"csrf_token":"t1"}"""); reply(403); reply(200, """{"csrf_token":"t2"}"""); reply(200, "{}")
        runCatching { runBlocking { Api.postForm("a.php", emptyMap()) } }
        runBlocking { Api.postForm("a.php", emptyMap()) }
        // A null header marks each of the two csrf.php fetches; the second post must send t2, not
        // the refused t1.
        assertEquals(listOf(null, "t1", null, "t2"), List(4) { web.takeRequest(1, TimeUnit.SECONDS)?.getHeader("X-CSRF-Token") })
    }

    /** Streams a scripted reply; waits for onDone, or for the first onError when [untilError]. */
    private fun stream(code: Int, body: String, untilError: Boolean): Triple<List<String>, List<String>, Boolean> {
        reply(200, """{"csrf_token":"t"}"""); reply(code, body)
        val deltas = mutableListOf<String>(); val errors = mutableListOf<String>()
        var done = false
        val end = CountDownLatch(1)
        Api.streamChat(JSONObject().put("message", "hi"), { deltas += it }, { errors += it; if (untilError) end.countDown() },
            { done = true; end.countDown() })
        end.await(5, TimeUnit.SECONDS)
        Thread.sleep(100)     // time for a wrong late callback
        return Triple(deltas, errors, done)
    }

    @Test fun streamDeliversPiecesErrorsAndDone() {
        fun piece(t: String) = """data: {"choices":[{"delta":{"content":"$t"}}]}""" + "\n\n"
        // The comment line, the error event, the non-JSON line and the empty delta give no piece.
        // The error reaches onError without ending the stream, and the piece after [DONE] still
        // arrives before onDone.
        val got = stream(200, piece("喵") + ": ping\n\n" + """data: {"error":"坏了"}""" + "\n\n" +
            "data: not json\n\n" + piece("") + piece("呜") + "data: [DONE]\n\n" + piece("后"), untilError = false)
        assertEquals(Triple(listOf("喵", "呜", "后"), listOf("坏了"), true), got)
    }

    @Test fun streamRefusedWithoutLogin() {
        // A 401 gives one onError with the login message, no pieces and no onDone.
        assertEquals(Triple(emptyList<String>(), listOf("请先登录"), false), stream(401, "", untilError = true))
    }
}
