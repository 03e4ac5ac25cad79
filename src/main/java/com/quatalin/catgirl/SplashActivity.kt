/*
 * Launch screen that plays a 700 ms fade-and-grow on the logo. Meanwhile a coroutine fetches CSRF
 * and, when a cookie is cached, asks check_auth.php whether the session is still valid. The result
 * picks MainActivity or AuthActivity, but only after at least 1.2 s on screen. The scope is
 * cancelled in onDestroy.
 */
package com.quatalin.catgirl

import android.content.Intent
import android.os.Bundle
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 启动页：拿 CSRF → 校验登录 → 跳聊天或登录页 */
class SplashActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Must run before the Api calls in the coroutine below.
        Api.init(this)

        // 启动图动效：淡入 + 轻微放大
        val logo = findViewById<ImageView>(R.id.splashLogo)
        // Sets the start state that the animation grows from, up to full opacity and scale 1.
        logo.alpha = 0f; logo.scaleX = 0.82f; logo.scaleY = 0.82f
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(700).setInterpolator(DecelerateInterpolator()).start()

        scope.launch {
            val start = System.currentTimeMillis()
            var loggedIn = false
            try {
                Api.ensureCsrf()
                // With no cached cookie the server check is skipped and loggedIn stays false, so
                // the user goes to AuthActivity; any exception also leaves it false.
                if (Prefs.cookie.isNotBlank()) {
                    val j = Api.getJson("check_auth.php")
                    loggedIn = j.optBoolean("logged_in")
                    if (loggedIn) {
                        // Falls back to the cached name when the response lacks username; a blank
                        // result never overwrites the cache.
                        val u = j.optString("username", Prefs.username)
                        if (u.isNotBlank()) Prefs.username = u
                    }
                }
            } catch (e: Exception) { /* 网络问题也让看完启动图再进 */ }
            // 启动图至少停 1.2 秒，避免秒闪
            val elapsed = System.currentTimeMillis() - start
            // For example, if the checks took 400 ms it waits 800 ms more; at 1500 ms it goes on
            // at once.
            if (elapsed < 1200) delay(1200 - elapsed)
            val cls = if (loggedIn) MainActivity::class.java else AuthActivity::class.java
            startActivity(Intent(this@SplashActivity, cls))
            // Finishing removes the splash screen from the back stack.
            finish()
        }
    }

    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
