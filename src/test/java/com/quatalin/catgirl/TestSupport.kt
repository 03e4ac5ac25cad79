package com.quatalin.catgirl

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper (and its clock) until [done] holds, while Api's threads do their work. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Starts the launcher's activity as a launcher would and returns the screen it routes to. */
@Suppress("UNCHECKED_CAST")
fun launch(): Intent {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val cls = Class.forName(app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    val splash = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
    waitFor { splash.isFinishing }
    return shadowOf(splash).nextStartedActivity
}

fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

fun next(a: Activity): String? = shadowOf(a).nextStartedActivity?.component?.className

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

/** Each test: the backend in stubs/ on a free port, the app pointed at it, no session. */
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    companion object {
        val server by lazy { "http://127.0.0.1:" + Backend.start(0).address.port }
        private var users = 0
    }

    @Before fun pointAtBackend() {
        Prefs.init(RuntimeEnvironment.getApplication())
        Api.setServer(server)
        Api.init(RuntimeEnvironment.getApplication())
        Api.clearSession()
        Prefs.clearSession()
    }

    /** Registers a new user through the API; the session stays in the cookie jar. */
    fun register(): String = "用户${++users}".also {
        runBlocking { Api.postForm("register.php", mapOf("username" to it, "password" to "pw")) }
        Prefs.username = it
    }
}
