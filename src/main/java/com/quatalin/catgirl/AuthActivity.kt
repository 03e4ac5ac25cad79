/*
 * Signs a user in or up from one form. The two segment taps flip the register flag, which later
 * picks the endpoint, and relabel the button. Submitting checks both fields on the spot, then
 * posts them from a main-thread coroutine. On success the name goes into Prefs, the chat screen
 * starts and this one finishes. A refusal or a network failure stays on screen as the error text.
 */
package com.quatalin.catgirl

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** 登录 / 注册页：两段切换同一张表单，成功后进聊天 */
class AuthActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Read only when the request is sent, so the segment tapped last picks register.php or
     * login.php.
     */
    private var register = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        findViewById<TextView>(R.id.segLogin).setOnClickListener { setMode(false) }
        findViewById<TextView>(R.id.segRegister).setOnClickListener { setMode(true) }
        findViewById<Button>(R.id.submit).setOnClickListener { submit() }
        setMode(false)
    }

    private fun setMode(reg: Boolean) {
        register = reg
        findViewById<TextView>(R.id.segLogin).lightSegment(!reg)
        findViewById<TextView>(R.id.segRegister).lightSegment(reg)
        findViewById<Button>(R.id.submit).text = if (reg) "注册" else "登录"
        showError("")
    }

    private fun submit() {
        // The name is trimmed but the password is sent as typed, so a name of only spaces counts
        // as empty.
        val name = findViewById<EditText>(R.id.username).text.toString().trim()
        val pass = findViewById<EditText>(R.id.password).text.toString()
        if (name.isEmpty() || pass.isEmpty()) { showError("用户名和密码都要填哦"); return }
        showError("")
        scope.launch {
            try {
                val j = Api.postForm(if (register) "register.php" else "login.php",
                    mapOf("username" to name, "password" to pass))
                // Falls back to the typed name when the reply carries no username.
                Prefs.username = j.optString("username", name)
                startActivity(Intent(this@AuthActivity, MainActivity::class.java)); finish()
            } catch (e: ApiException) { showError(e.message)
            } catch (e: Exception) { showError("网络错误，请重试") }
        }
    }

    private fun showError(m: String) { findViewById<TextView>(R.id.error).text = m }

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
