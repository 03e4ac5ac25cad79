/*
 * Runs the chat screen: a message list fed by a streamed reply, and a drawer list of the user's
 * chats. The selected id in that list is the chat that sending goes to, and no selection means a
 * new chat. Every server call except the stream goes through call, a main-thread coroutine that
 * toasts failures. Each reload of the chat list decides again which chat is selected and what the
 * title says. The selected id lives only in the list adapter, and chatList caches the last fetched
 * list for titles and deletes.
 */
package com.quatalin.catgirl

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 聊天页：流式回复 + 侧边会话列表（选中的即当前会话，未选中为新对话） */
class MainActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val msgs = ChatAdapter(mutableListOf())
    private val chats = ChatListAdapter(mutableListOf(), { openChat(it) }, { deleteChat(it) })
    private var chatList = listOf<Chat>()
    private lateinit var msgList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        msgList = findViewById(R.id.msgList)
        msgList.layoutManager = LinearLayoutManager(this)
        msgList.adapter = msgs
        findViewById<RecyclerView>(R.id.chatList).let { it.layoutManager = LinearLayoutManager(this); it.adapter = chats }
        findViewById<View>(R.id.menu).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
        }
        findViewById<View>(R.id.newChat).setOnClickListener { showChat(null, emptyList()) }
        findViewById<View>(R.id.settings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<View>(R.id.send).setOnClickListener { send() }
        showChat(null, emptyList())
        UpdateChecker.check(this, false)
    }

    /** 回到前台（如从设置返回）：按新字号与时间开关重绘，重新拉会话列表 */
    override fun onResume() {
        super.onResume()
        msgs.notifyDataSetChanged()
        loadChats(false)
    }

    private fun send() {
        val input = findViewById<EditText>(R.id.input)
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        input.setText("")
        // Captured before anything changes. A null id makes the server open a chat, and onDone
        // then passes true so loadChats selects that newest chat and the title shows its first
        // message.
        val chatId = chats.selectedId
        msgs.addUser(text)
        // Every delta of this reply is appended at this position.
        val index = msgs.addAssistantEmpty()
        refresh()
        // The callbacks come on Api's own thread.
        Api.streamChat(JSONObject().put("message", text).putOpt("chat_id", chatId),
            onDelta = { d -> runOnUiThread { msgs.appendAssistant(index, d); refresh() } },
            onError = { m -> runOnUiThread { toast(m) } },
            onDone = { runOnUiThread { loadChats(chatId == null) } },
        )
    }

    /** 拉会话列表；newest 时最新一条（刚开始的新对话）成为当前会话 */
    private fun loadChats(newest: Boolean): Unit = call {
        val arr = Api.getJson("chats.php").getJSONArray("chats")
        // A chat without a title gets an empty string from optString.
        chatList = List(arr.length()) { arr.getJSONObject(it).let { o -> Chat(o.getInt("id"), o.optString("title")) } }
        chats.replace(chatList)
        // With newest set, the first entry is taken as the newest chat; an empty list gives null,
        // which selects nothing.
        val id = if (newest) chatList.firstOrNull()?.id else chats.selectedId
        // A selected chat that the server no longer has (deleted, history cleared) is closed.
        if (id != null && chatList.none { it.id == id }) showChat(null, emptyList()) else select(id)
    }

    private fun openChat(id: Int): Unit = call {
        val arr = Api.getJson("history.php?chat_id=$id").getJSONArray("messages")
        showChat(id, List(arr.length()) {
            arr.getJSONObject(it).let { o -> Msg(o.optString("role"), o.optString("content"), o.optLong("ts")) }
        })
    }

    private fun deleteChat(id: Int): Unit = call {
        // If the post fails, the exception skips the local removal and only a toast appears.
        Api.postForm("delete_chat.php", mapOf("chat_id" to "$id"))
        chatList = chatList.filter { it.id != id }
        chats.replace(chatList)
        // Deleting the open chat leaves an empty new chat.
        if (id == chats.selectedId) showChat(null, emptyList())
    }

    /** Runs [block] on the main thread; a failed call shows its message. */
    private fun call(block: suspend () -> Unit) {
        scope.launch { try { block() } catch (e: Exception) { toast(e.message ?: "网络错误，请重试") } }
    }

    private fun showChat(id: Int?, list: List<Msg>) {
        msgs.replace(list)
        select(id)
        refresh()
        findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
    }

    private fun select(id: Int?) {
        chats.select(id)
        // A null or unknown id shows the new-chat title.
        findViewById<TextView>(R.id.title).text = chatList.find { it.id == id }?.title ?: "新对话"
    }

    private fun refresh() {
        findViewById<View>(R.id.emptyHint).visibility = if (msgs.itemCount == 0) View.VISIBLE else View.GONE
        // Keeps the newest message, usually the growing reply, in view.
        if (msgs.itemCount > 0) msgList.scrollToPosition(msgs.itemCount - 1)
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
