/*
 * Follows one process through two launches. The first shows the splash, with its progress bar and
 * the brand colour at the screen's centre, and then the forum page with its bridges. The second
 * launch keeps the splash flag set and goes straight to the forum.
 */
package com.calvedex.bbs

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun firstStartShowsTheSplashThenTheForumAndARecreatedActivityTheForumAtOnce() {
        forgetSplash()
        val app = launch()
        // At 800 ms the 1100 ms splash is still showing, so no WebView exists yet.
        idleFor(800)
        assertTrue(app.showsIndeterminateProgress())
        assertNull(app.webView)
        val decor = app.get().window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        assertEquals(0xFF2F6FED.toInt(), screen.getPixel(decor.width / 2, decor.height / 2)) // the logo

        idleFor(700)
        val webView = checkNotNull(app.webView) { "no forum page after the splash" }
        val web = shadowOf(webView)
        assertFalse(app.showsIndeterminateProgress())
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(HOME_URL, web.lastLoadedUrl)
        BRIDGES.forEach { assertNotNull(it, web.getJavascriptInterface(it)) }

        app.end()
        val again = launch()
        // Without forgetSplash, Root finds the flag already set, so two frames are enough for a
        // WebView.
        idleFor(32)
        assertNotNull(again.webView)
        again.end()
    }
}
