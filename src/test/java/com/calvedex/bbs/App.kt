/*
 * Runs MainActivity under Robolectric the way the launcher and the system start it, with the
 * device's keystore stand-in installed first. Frames are stepped by hand, 16 ms at a time, so the
 * splash's timing stays in the caller's hands. Shared by the tests and the README's start command.
 */
package com.calvedex.bbs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidkeystore.AndroidKeyStoreStub
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView

const val HOME_URL = "https://bbs.forum.example/"
val BRIDGES = listOf("AuthBridge", "AppSignature", "AppUpdateBridge", "StorageBridge")

/** As in a new process: the next Root shows the splash. */
fun forgetSplash() {
    Class.forName("com.calvedex.bbs.RootKt").getDeclaredField("splashShownThisProcess")
        .apply { isAccessible = true }.setBoolean(null, false)
}

/** Starts the app from the launcher, or from a `forumapp://` link when [data] is given. */
fun launch(data: Uri? = null): ActivityController<MainActivity> {
    AndroidKeyStoreStub.install()
    ShadowChoreographer.setPaused(true)
    val intent = if (data == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, data)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Starts the app and runs it until the forum page shows, splash or not. */
fun launchPastSplash(data: Uri? = null): ActivityController<MainActivity> = launch(data).also { idleFor(1500) }

fun idleFor(ms: Long) {
    repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
}

fun ActivityController<MainActivity>.end() {
    pause().stop().destroy()
    idleFor(32)
}

val ActivityController<MainActivity>.webView: WebView?
    get() = get().window.decorView.descendants().filterIsInstance<WebView>().firstOrNull()

/** The forum page's side of the WebView: every URL loaded and script evaluated in it. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val loaded = mutableListOf<String>()
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        loaded += url
        super.loadUrl(url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

val ActivityController<MainActivity>.page: RecordingWebView
    get() = Shadow.extract(webView)

/** Whether the screen shows an indeterminate progress bar, such as the splash's. */
fun ActivityController<MainActivity>.showsIndeterminateProgress(): Boolean {
    val root = get().window.decorView.descendants().filterIsInstance<ViewRootForTest>().first()
    fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
    return root.semanticsOwner.unmergedRootSemanticsNode.all().any {
        it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null } == ProgressBarRangeInfo.Indeterminate
    }
}

private fun View.descendants(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } } ?: emptySequence())
