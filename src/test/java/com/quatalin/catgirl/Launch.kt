package com.quatalin.catgirl

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example, kept out of the test run: mvn test -Dtest=Launch -Dserver=URL */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun app() {
        Prefs.init(RuntimeEnvironment.getApplication())
        Api.setServer(System.getProperty("server") ?: error("-Dserver=URL is missing"))
        println("The app opened " + launch().component?.className)
    }
}
