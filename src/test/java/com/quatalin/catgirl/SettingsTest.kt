/*
 * Runs SettingsActivity against the backend. The screen must show the signed-in name, write the
 * time switch and font size to Prefs, and highlight the chosen size. After a confirm dialog it
 * must empty the server's history or end the session, and it must open both about dialogs.
 */
package com.quatalin.catgirl

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : BackendTest() {
    private fun confirm(a: SettingsActivity, row: Int) {
        a.findViewById<TextView>(row).performClick()
        // Both confirmed actions end by finishing the screen, which this wait relies on.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.isFinishing }
    }

    @Test fun showsNameAndSavesDisplayChoices() {
        val name = register()
        val a = start(SettingsActivity::class.java)
        assertEquals(name, a.findViewById<TextView>(R.id.usernameValue).text.toString())
        a.findViewById<SwitchCompat>(R.id.showTimeSwitch).performClick()
        assertFalse(Prefs.showTime)
        val large = a.findViewById<TextView>(R.id.sizeLarge)
        large.performClick()
        assertEquals(17, Prefs.fontSize)
        // createdFromResId tells which drawable each background was made from: the chosen size is
        // on and medium is off.
        assertEquals(R.drawable.bg_seg_on, shadowOf(large.background).createdFromResId)
        assertEquals(R.drawable.bg_seg_off, shadowOf(a.findViewById<TextView>(R.id.sizeMedium).background).createdFromResId)
    }

    @Test fun clearHistoryEmptiesTheServer() {
        register()
        // Creates one chat for this user so there is history to clear.
        runBlocking { Api.postJson("chat.php", JSONObject().put("message", "旧话")) }
        confirm(start(SettingsActivity::class.java), R.id.clearHistoryRow)
        assertEquals("聊天记录已清空", ShadowToast.getTextOfLatestToast())
        // Checks the server itself, not the screen.
        assertEquals(0, runBlocking { Api.getJson("chats.php") }.getJSONArray("chats").length())
    }

    @Test fun logOutEndsTheSession() {
        register()
        val a = start(SettingsActivity::class.java)
        confirm(a, R.id.logoutRow)
        assertEquals(AuthActivity::class.java.name, next(a))
        assertEquals("", Prefs.cookie)
        assertEquals("", Prefs.username)
        // The server reports no login for the same cookie jar.
        assertFalse(runBlocking { Api.getJson("check_auth.php") }.getBoolean("logged_in"))
    }

    @Test fun aboutDialogsOpen() {
        val a = start(SettingsActivity::class.java)
        for ((row, text) in listOf(R.id.aboutRow to "second_test_v0.0.4", R.id.aboutAuthorRow to "晨风Coder")) {
            a.findViewById<TextView>(row).performClick()
            val d = latestDialog()!!
            assertTrue(d.isShowing)
            assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains(text))
            // Dismissed so that the next row's dialog becomes the latest one.
            d.dismiss()
        }
    }
}
