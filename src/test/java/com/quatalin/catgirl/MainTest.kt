/*
 * Runs MainActivity against the backend and reads the laid-out bubbles and the drawer's chat rows.
 * It checks streaming into one chat; starting, opening and deleting chats; redrawing after a
 * settings change; losing the chat when history is cleared; and a refused stream after logout.
 * Replies and chat-list reloads finish on other threads, so send waits on both.
 */
package com.quatalin.catgirl

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainTest : BackendTest() {
    private fun list(a: MainActivity, id: Int) = a.findViewById<RecyclerView>(id)
    private fun bubbles(a: MainActivity) = list(a, R.id.msgList).let { rv ->
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))     // lets the list lay out
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.bubble) }
    }
    private fun texts(a: MainActivity) = bubbles(a).map { it.text.toString() }
    private fun title(a: MainActivity) = a.findViewById<TextView>(R.id.title).text.toString()

    private fun type(a: MainActivity, text: String) {
        a.findViewById<TextView>(R.id.input).text = text
        a.findViewById<View>(R.id.send).performClick()
    }

    /** Sends [text] and waits until its reply has streamed in and the list shows [chats] conversations. */
    private fun send(a: MainActivity, text: String, chats: Int) {
        type(a, text)
        waitFor {
            // The backend's reply quotes the message and ends with 记住啦！, so this holds only once
            // every piece has arrived.
            texts(a).lastOrNull().let { it != null && it.contains(text) && it.endsWith("记住啦！") } &&
                list(a, R.id.chatList).adapter!!.itemCount == chats
        }
    }

    @Test fun replyStreamsIntoOneConversation() {
        register()
        val a = start(MainActivity::class.java)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyHint).visibility)
        // Spaces trim to nothing, so no bubble is added.
        type(a, "   ")
        assertEquals(0, list(a, R.id.msgList).adapter!!.itemCount)

        send(a, "你好", 1)
        // Goes to the selected chat, so the count stays 1 and the title stays the first message.
        send(a, "再见", 1)
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyHint).visibility)
        assertEquals("你好", title(a))
        assertEquals(4, texts(a).size)
        assertTrue(texts(a)[3], texts(a)[3].contains("再见"))
    }

    @Test fun conversationsOpenDeleteAndStartNew() {
        register()
        val a = start(MainActivity::class.java)
        send(a, "第一", 1)
        a.findViewById<View>(R.id.newChat).performClick()
        assertEquals(emptyList<String>(), texts(a))
        assertEquals("新对话", title(a))
        // With nothing selected, this opens a second chat, and the reload selects it as the
        // newest.
        send(a, "第二", 2)
        assertEquals("第二", title(a))

        val chats = list(a, R.id.chatList)
        chats.getChildAt(1).performClick()     // newest first: "第一" is the second row
        waitFor { title(a) == "第一" && texts(a).size == 2 }
        assertEquals("第一", texts(a)[0])

        // The open chat is deleted, so the screen returns to an empty new chat.
        chats.getChildAt(1).findViewById<View>(R.id.chatDel).performClick()
        waitFor { chats.adapter!!.itemCount == 1 }
        assertEquals("新对话", title(a))
        assertEquals(emptyList<String>(), texts(a))
    }

    @Test fun comingBackShowsSettingsAndClearedHistory() {
        register()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = main.get()
        send(a, "你好", 1)
        Prefs.fontSize = 17
        main.pause().resume()
        // textSize is in pixels: 17 sp times scaledDensity, applied by the rebind on resume.
        assertEquals(17 * a.resources.displayMetrics.scaledDensity, bubbles(a)[0].textSize, 0.01f)

        runBlocking { Api.postForm("clear_history.php", emptyMap()) }
        main.pause().resume()
        // The reload on resume no longer finds the selected chat, so the screen empties and the
        // list is blank.
        waitFor { texts(a).isEmpty() && list(a, R.id.chatList).adapter!!.itemCount == 0 }
        assertEquals("新对话", title(a))
    }

    @Test fun lostSessionIsShown() {
        register()
        val a = start(MainActivity::class.java)
        send(a, "你好", 1)
        runBlocking { Api.postForm("logout.php", emptyMap()) }
        ShadowToast.reset()
        type(a, "还在吗")
        waitFor { ShadowToast.getTextOfLatestToast() == "请先登录" }
        // The refused stream leaves empty the assistant bubble that was added before the request.
        assertEquals("", texts(a).last())
    }
}
