/*
 * Wraps a single OkHttp client for talking to the backend: `init` builds it once with the saved
 * server address and restored cookies, and every request URL is `baseUrl` plus a relative path.
 * The JSON calls run on the IO dispatcher and turn non-2xx replies into `ApiException`, while
 * `streamChat` runs on its own thread and reports only through callbacks. POST helpers fetch a
 * CSRF token first when none is cached, and a 403 reply clears it so the next POST fetches a new
 * one.
 */
package com.quatalin.catgirl

import android.content.Context
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP 客户端与后端通讯：持久化 Cookie、CSRF 令牌、SSE 流式聊天。
 */
object Api {
    var baseUrl: String = ""
        private set
    lateinit var client: OkHttpClient
        private set
    private lateinit var cookieJar: PersistentCookieJar

    /**
     * Volatile because the token is read and written both from IO-dispatcher coroutines and from
     * the raw thread started by `streamChat`.
     */
    @Volatile
    var csrf: String = ""
        private set

    fun init(context: Context) {
        // Later calls return here, so `baseUrl` is read from `Prefs` and cookies are restored only
        // once per process. `baseUrl` must be set before `host()` is called.
        if (::client.isInitialized) return
        Prefs.init(context)
        cookieJar = PersistentCookieJar()
        baseUrl = Prefs.serverUrl
        cookieJar.restore(host())
        client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** 切换服务器地址（去掉末尾的 /）并保存。 */
    fun setServer(url: String) {
        baseUrl = url.trimEnd('/')
        Prefs.serverUrl = baseUrl
    }

    /**
     * Gives "" when `baseUrl` is empty, cannot be parsed, or has no host part.
     */
    private fun host(): String = try {
        URI(baseUrl).host ?: ""
    } catch (_: Exception) {
        ""
    }

    private fun url(path: String) = "$baseUrl/$path"

    private fun applyCsrf(b: Request.Builder, method: String) {
        // GET requests never carry the header, and no header is added until a token has been
        // fetched.
        if (csrf.isNotEmpty() && (method == "POST" || method == "DELETE")) {
            b.header("X-CSRF-Token", csrf)
        }
    }

    // ------------------------------------------------------------------
    // JSON 接口（GET / POST）
    // ------------------------------------------------------------------

    suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        executeJson(Request.Builder().url(url(path)).get().build())
    }

    suspend fun postForm(path: String, params: Map<String, String>): JSONObject =
        withContext(Dispatchers.IO) {
            // Fetching the token first means the request below already carries it.
            ensureCsrf()
            val body = FormBody.Builder().apply {
                params.forEach { (k, v) -> add(k, v) }
            }.build()
            val b = Request.Builder().url(url(path)).post(body)
            applyCsrf(b, "POST")
            executeJson(b.build())
        }

    suspend fun postJson(path: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            ensureCsrf()
            val rb = body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val b = Request.Builder().url(url(path)).post(rb)
            applyCsrf(b, "POST")
            executeJson(b.build())
        }

    private fun executeJson(req: Request): JSONObject {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            // The body is parsed even on failure so a server "message" can be shown; a non-JSON
            // body becomes an empty object, and the default texts are used instead.
            val data = try {
                JSONObject(text)
            } catch (_: Exception) {
                JSONObject()
            }
            if (!resp.isSuccessful) {
                val msg = when (resp.code) {
                    403 -> {
                        // Clearing the token makes the next `ensureCsrf` request a fresh one.
                        csrf = ""
                        data.optString("message", "请求被拒绝（CSRF 或权限）")
                    }
                    401 -> "请先登录"
                    404 -> "接口不存在（404）：请确认服务器地址包含正确的子目录"
                    else -> data.optString("message", "请求失败（${resp.code}）")
                }
                throw ApiException(resp.code, msg)
            }
            return data
        }
    }

    // ------------------------------------------------------------------
    // CSRF
    // ------------------------------------------------------------------

    suspend fun fetchCsrf() {
        val data = getJson("csrf.php")
        // A missing "csrf_token" field leaves the token empty, so the next POST will try to fetch
        // it again.
        csrf = data.optString("csrf_token", "")
    }

    suspend fun ensureCsrf() {
        if (csrf.isEmpty()) fetchCsrf()
    }

    /**
     * Blocking counterpart used on the `streamChat` thread. Any failure is ignored, and the chat
     * request is then sent without the header.
     */
    private fun fetchCsrfBlocking() {
        if (csrf.isNotEmpty()) return
        try {
            val req = Request.Builder().url(url("csrf.php")).get().build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                if (resp.isSuccessful) csrf = JSONObject(text).optString("csrf_token", "")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Drops both cookies and the token, so the next POST fetches a new token under the new
     * session.
     */
    fun clearSession() {
        cookieJar.clear()
        csrf = ""
    }

    // ------------------------------------------------------------------
    // SSE 流式聊天
    // ------------------------------------------------------------------

    /**
     * 在后台线程发起 chat.php 流式请求。
     * @param onDelta 每个增量文本片段
     * @param onError 错误信息
     * @param onDone 正常结束
     */
    fun streamChat(
        payload: JSONObject,
        onDelta: (String) -> Unit,
        onError: (String) -> Unit,
        onDone: () -> Unit,
    ) {
        // All three callbacks run on this background thread, not on the main thread.
        Thread {
            try {
                fetchCsrfBlocking()
                val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val b = Request.Builder().url(url("chat.php")).post(body)
                applyCsrf(b, "POST")
                client.newCall(b.build()).execute().use { resp ->
                    if (resp.code == 401) {
                        onError("请先登录"); return@Thread
                    }
                    if (!resp.isSuccessful) {
                        if (resp.code == 403) csrf = ""
                        onError("发送失败（${resp.code}）"); return@Thread
                    }
                    val source = resp.body!!.source()
                    // 读到流结束为止；[DONE] 行仅跳过
                    while (!source.exhausted()) {
                        val line = source.readUtf8Line() ?: continue
                        if (!line.startsWith("data:")) continue
                        // For example, "data: {…}" gives "{…}". Lines without the "data:" prefix,
                        // such as blank separator lines, are skipped above.
                        val data = line.substring(5).trim()
                        if (data == "[DONE]") continue
                        try {
                            val chunk = JSONObject(data)
                            if (chunk.has("error")) {
                                // An error chunk does not stop the stream, so `onError` may be
                                // followed by more deltas and then by `onDone`.
                                onError(chunk.optString("error", "出错了")); continue
                            }
                            // Reads `choices[0].delta.content`; chunks that lack it, or have empty
                            // content, produce no callback.
                            val delta = chunk.optJSONArray("choices")
                                ?.optJSONObject(0)?.optJSONObject("delta")
                                ?.optString("content", "") ?: ""
                            if (delta.isNotEmpty()) onDelta(delta)
                        } catch (_: Exception) {
                        }
                    }
                    onDone()
                }
            } catch (e: Exception) {
                // Connection or read failures end here, and `onDone` is not called.
                onError("网络错误，请重试")
            }
        }.start()
    }
}
