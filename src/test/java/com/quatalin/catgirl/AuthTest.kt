/*
 * Drives AuthActivity against the backend. A successful sign-up or login must finish the screen,
 * start MainActivity and store the name in Prefs, and each refusal must show its message.
 */
package com.quatalin.catgirl

import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthTest : BackendTest() {
    private fun submit(a: AuthActivity, name: String, pass: String, register: Boolean = false) {
        a.findViewById<TextView>(if (register) R.id.segRegister else R.id.segLogin).performClick()
        // EditText is a TextView, so this sets what submit reads.
        a.findViewById<TextView>(R.id.username).text = name
        a.findViewById<TextView>(R.id.password).text = pass
        a.findViewById<TextView>(R.id.submit).performClick()
    }

    private fun error(a: AuthActivity) = a.findViewById<TextView>(R.id.error).text.toString()

    @Test fun signUpOpensChat() {
        val a = start(AuthActivity::class.java)
        submit(a, "新猫", "pw", register = true)
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, next(a))
        assertEquals("新猫", Prefs.username)
    }

    @Test fun logInOpensChat() {
        val name = register()
        // Ends the server session and clears the stored name, so both must come back from the
        // login itself.
        runBlocking { Api.postForm("logout.php", emptyMap()) }
        Prefs.username = ""
        val a = start(AuthActivity::class.java)
        submit(a, name, "pw")
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, next(a))
        assertEquals(name, Prefs.username)
    }

    @Test fun refusalsShowTheirMessage() {
        val name = register()
        val a = start(AuthActivity::class.java)
        submit(a, name, "")
        // Caught before any request is made, so no wait is needed.
        assertEquals("用户名和密码都要填哦", error(a))
        submit(a, name, "wrong")
        // Waiting for a non-empty error works because tapping a segment and submitting both clear
        // the previous one.
        waitFor { error(a).isNotEmpty() }
        assertEquals("用户名或密码错误", error(a))
        submit(a, name, "pw", register = true)
        waitFor { error(a).isNotEmpty() }
        assertEquals("用户名已被占用", error(a))
    }
}
