/*
 * Sets the version code the backend announces and runs a check from the settings row. A higher
 * code opens a dialog whose download button views the apk url, and an equal code toasts that the
 * app is current.
 */
package com.quatalin.catgirl

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UpdateTest : BackendTest() {
    /**
     * All tests share one server, so the default is put back.
     */
    @After fun announceOwnVersion() { Backend.versionCode = 4 }

    @Test fun newerVersionOffersDownload() {
        Backend.versionCode = 5
        val a = start(SettingsActivity::class.java)
        a.findViewById<TextView>(R.id.checkUpdateRow).performClick()
        waitFor { latestDialog()?.isShowing == true }
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The url is built from the announced code.
        assertTrue(view.dataString!!.endsWith("/catgirl-5.apk"))
    }

    @Test fun sameVersionSaysUpToDate() {
        val a = start(SettingsActivity::class.java)
        a.findViewById<TextView>(R.id.checkUpdateRow).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已经是最新版本啦", ShadowToast.getTextOfLatestToast())
    }
}
