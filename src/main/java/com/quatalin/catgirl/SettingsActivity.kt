/*
 * Settings screen that binds every row and control in onCreate to a Prefs write, a confirmation
 * dialog or an info dialog. Confirmed dialogs lead to doClear or doLogout, which run their Api
 * calls in a main-thread coroutine scope. onDestroy cancels that scope, so a request still running
 * when the screen closes is abandoned. Font size is stored as 13, 15 or 17, and refreshSize
 * repaints the three segment buttons from Prefs after each change using the lightSegment extension
 * at the end.
 */
package com.quatalin.catgirl

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * The Main dispatcher lets the coroutines show toasts and start activities directly;
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<ImageButton>(R.id.back).setOnClickListener { finish() }

        // 用户名直接读本地缓存
        findViewById<TextView>(R.id.usernameValue).text =
            Prefs.username.ifBlank { "未登录" }

        findViewById<TextView>(R.id.logoutRow).setOnClickListener { confirmLogout() }
        findViewById<TextView>(R.id.aboutRow).setOnClickListener { showAbout() }
        findViewById<TextView>(R.id.aboutAuthorRow).setOnClickListener { showAuthor() }
        findViewById<TextView>(R.id.checkUpdateRow).setOnClickListener { UpdateChecker.check(this, true) }
        findViewById<TextView>(R.id.clearHistoryRow).setOnClickListener { confirmClear() }

        // 显示时间
        val showTime = findViewById<SwitchCompat>(R.id.showTimeSwitch)
        showTime.isChecked = Prefs.showTime
        // Writes straight to Prefs on every toggle; there is no separate save step.
        showTime.setOnCheckedChangeListener { _, v -> Prefs.showTime = v }

        // 字体大小（三段切换）
        findViewById<TextView>(R.id.sizeSmall).setOnClickListener { setSize(13) }
        findViewById<TextView>(R.id.sizeMedium).setOnClickListener { setSize(15) }
        findViewById<TextView>(R.id.sizeLarge).setOnClickListener { setSize(17) }
        // Runs once at start so the stored size is highlighted before any tap.
        refreshSize()
    }

    /**
     * Saves first, then repaints, so refreshSize reads the new value.
     */
    private fun setSize(v: Int) { Prefs.fontSize = v; refreshSize() }
    private fun refreshSize() {
        val cur = Prefs.fontSize
        // Exactly one segment lights when the stored size is 13, 15 or 17; any other stored value
        // leaves all three off.
        listOf(13 to R.id.sizeSmall, 15 to R.id.sizeMedium, 17 to R.id.sizeLarge)
            .forEach { (s, id) -> findViewById<TextView>(id).lightSegment(s == cur) }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("真的要退出吗？")
            .setPositiveButton("退出") { _, _ -> doLogout() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmClear() {
        AlertDialog.Builder(this)
            .setTitle("清空聊天记录")
            .setMessage("会把所有聊天记录清掉，确定吗？")
            .setPositiveButton("清空") { _, _ -> doClear() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doClear() {
        scope.launch {
            try {
                // On success it shows a toast and closes the screen; any exception keeps the
                // screen open with a retry hint.
                Api.postForm("clear_history.php", emptyMap())
                toast("聊天记录已清空"); finish()
            } catch (e: Exception) { toast("没清成功，等会儿再试一次？") }
        }
    }

    private fun doLogout() {
        scope.launch {
            // A failed server logout is ignored, so the local sign-out below still happens.
            try { Api.postForm("logout.php", emptyMap()) } catch (e: Exception) {}
            Api.clearSession()                 // 清掉 cookie
            Prefs.username = ""                // 把缓存用户名也清掉
            val i = Intent(this@SettingsActivity, AuthActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the login
            // screen cannot return to earlier screens.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(i); finish()
        }
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle("关于")
            .setMessage(
                "浅白\n版本 second_test_v0.0.4\n作者 晨风Coder\n\n" +
                "浅白是一个陪你聊天的猫娘角色，每句话都由云端语言模型实时生成，" +
                "可能会说错、会顺着话头瞎编，请别当真。\n\n" +
                "「她不是程序」是角色扮演设定，这里如实告诉你：她确实是个程序。\n\n" +
                "请不要在对话里发送身份证、银行卡、密码等敏感信息。"
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun showAuthor() {
        AlertDialog.Builder(this)
            .setTitle("关于作者")
            .setMessage("晨风Coder\n\n浅白（XZ）的作者。")
            .setPositiveButton("好", null)
            .show()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}

/** 分段按钮的选中态（字体大小、登录/注册共用） */
fun TextView.lightSegment(on: Boolean) {
    // A selected segment gets bg_seg_on and the text colour; an unselected one gets bg_seg_off and
    // the dim colour.
    setBackgroundResource(if (on) R.drawable.bg_seg_on else R.drawable.bg_seg_off)
    setTextColor(ContextCompat.getColor(context, if (on) R.color.text else R.color.dim))
}
