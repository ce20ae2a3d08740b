/*
 * Checks WebShell's handling of the page from the outside, through the WebView's shadow and the
 * activity's started intents. It covers which links stay in the WebView, which login URLs
 * AuthBridge opens, how sign-in codes from forumapp links become callback loads, and how
 * file-chooser requests are answered. RecordingWebView records every loadUrl, so the code hand-off
 * can be checked from the list of loaded URLs.
 */
package com.calvedex.bbs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.core.net.toUri
import com.calvedex.bbs.ui.web.AuthBridge
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebShellTest {
    private lateinit var app: ActivityController<MainActivity>

    @After
    fun end() = app.end()

    /**
     * Consumes the next started activity, checks it is a VIEW intent and returns its data. null
     * means nothing was opened.
     */
    private fun openedInBrowser(): String? = shadowOf(app.get()).nextStartedActivity
        ?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString

    @Test
    fun forumLinksStayInTheWebViewAndOthersOpenInTheBrowser() {
        app = launchPastSplash()
        val webView = app.webView!!
        val client = shadowOf(webView).webViewClient
        // An https link on the forum host returns false, so the WebView loads it itself and
        // nothing opens in the browser.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://bbs.forum.example/t/42")))
        assertNull(openedInBrowser())
        // Another host, and the forum host over plain http, both return true and go to the browser
        // unchanged.
        for (url in listOf("https://elsewhere.example/", "http://bbs.forum.example/t/42")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, openedInBrowser())
        }
    }

    @Test
    fun loginOpensOnlyTheForumsOAuthPagesInTheBrowser() {
        app = launchPastSplash()
        val auth = shadowOf(app.webView).getJavascriptInterface("AuthBridge") as AuthBridge
        // Only the https OAuth page on the forum host is expected to open.
        auth.login("https://bbs.forum.example/oauth/authorize?client=app")
        assertEquals("https://bbs.forum.example/oauth/authorize?client=app", openedInBrowser())
        // Another host, http, a non-OAuth path on the forum host and null are each expected to
        // open nothing.
        for (url in listOf("https://evil.example/oauth/", "http://bbs.forum.example/oauth/", "https://bbs.forum.example/t/1", null)) {
            auth.login(url)
            assertNull(url, openedInBrowser())
        }
    }

    @Test
    fun aSignInCodeReachesThePageOnceAtLaunchAndLaterButAnInvalidOneNever() {
        forgetSplash()
        // forgetSplash makes this launch show the splash, so the code arrives while WebShell is
        // not yet composed.
        app = launch("forumapp://oauth?code=abcd1234".toUri())
        // During the splash the code is still pending: an intent without one leaves it in place.
        app.newIntent(Intent(Intent.ACTION_VIEW, "forumapp://oauth".toUri()))
        // After 1500 ms WebShell is composed and hands on the code from launch.
        idleFor(1500)
        // A new code arriving while the page is already showing is expected to load the callback
        // again.
        app.newIntent(Intent(Intent.ACTION_VIEW, "forumapp://oauth?code=EFGH5678ijkl".toUri()))
        idleFor(100)
        val handedOn = listOf(
            "https://bbs.forum.example/oauth/callback?code=abcd1234",
            "https://bbs.forum.example/oauth/callback?code=EFGH5678ijkl",
        )
        // Exactly two callback loads are expected, each code once and in the order they came.
        assertEquals(handedOn, app.page.loaded.filter { "code=" in it })
        // Each of these differs from an accepted link in one respect: a shorter code, a hyphen in
        // the code, the scheme or the host. None is expected to load anything.
        for (uri in listOf(
            "forumapp://oauth?code=abc123", "forumapp://oauth?code=abcd-1234",
            "https://oauth?code=abcd1234", "forumapp://login?code=abcd1234",
        )) app.newIntent(Intent(Intent.ACTION_VIEW, uri.toUri()))
        idleFor(100)
        assertEquals(handedOn, app.page.loaded.filter { "code=" in it })
    }

    @Test
    fun thePickedFileReachesThePageAndACancelledOrReplacedChooserGivesNull() {
        app = launchPastSplash()
        val webView = app.webView!!
        val activity = shadowOf(app.get())
        val answers = mutableListOf<Array<Uri>?>()
        // Calls onShowFileChooser as the page's file input would, and records every answer, null
        // included.
        fun choose() = shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers += it }, params)

        val file = "content://media/external/file/7".toUri()
        choose()
        // The OK result carries the picked URI in its data, which parseResult turns into a
        // one-element array.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), answers.single())

        choose()
        // A cancelled picker answers null.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), answers.drop(1))

        choose()
        // The second call cancels the first call's pending callback before storing its own, so the
        // first call gets null at once.
        choose()
        assertEquals(listOf(null, null), answers.drop(1))

        // A picker that can't start answers at once.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // From here Robolectric fails to start any activity that nothing resolves, so
        // picker.launch throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        choose()
        // The failed launch cancels at once, which gives a fourth null after the picker answered
        // null for the replaced chooser.
        assertEquals(listOf(null, null, null, null), answers.drop(1))
    }

    /**
     * Single-file chooser parameters whose intent asks for content of any type.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * A main-frame GET with a user gesture and no redirect, carrying only the given URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = url.toUri()
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
