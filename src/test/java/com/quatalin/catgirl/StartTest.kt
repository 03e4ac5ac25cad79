/*
 * Without a session, launch routes to the login screen; with only the session cookie, it routes to
 * the chat screen and refills Prefs.username.
 */
package com.quatalin.catgirl

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : BackendTest() {
    @Test fun splashRoutesByStoredSession() {
        assertEquals(AuthActivity::class.java.name, launch().component?.className)

        val name = register()
        Prefs.username = ""
        assertEquals(MainActivity::class.java.name, launch().component?.className)
        assertEquals(name, Prefs.username)
    }
}
