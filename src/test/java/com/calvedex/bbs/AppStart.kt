/*
 * The README's start command, left out of the test run:
 *   mvn -q test -Dtest=AppStart [-Dstart.uri='forumapp://oauth?code=...']
 * Starts the app in Robolectric as the launcher does (or as a sign-in return link does, with
 * start.uri), runs it past the splash and prints what shows.
 */
package com.calvedex.bbs

import androidx.core.net.toUri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = launch(System.getProperty("start.uri")?.toUri())
        idleFor(500)
        println("splash: " + if (app.showsIndeterminateProgress()) "shown, with its progress bar" else "not shown")
        idleFor(1000)
        val page = shadowOf(app.webView ?: error("no forum page after the splash"))
        println("forum page: " + page.lastLoadedUrl)
        BRIDGES.forEach { println("JS bridge $it: " + page.getJavascriptInterface(it)?.javaClass?.name) }
        app.end()
    }
}
