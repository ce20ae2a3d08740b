/*
 * Drives AppUpdateBridge.startUpdate from Kotlin against a local Jetty server that serves random
 * bytes from a temp folder and logs each request's Range header in ranges. The update helper waits
 * until the page receives onDone or onFail through window.__appUpdate. The tests then check the
 * logged ranges, the archive cached under cacheDir/apk, and whether an installer or settings
 * screen was started. HeldBodies can stall downloads mid-body until gate opens, so that
 * cancelUpdate can be timed against streaming.
 */
package com.calvedex.bbs

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.calvedex.bbs.ui.web.AppUpdateBridge
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.eclipse.jetty.io.Content
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.RequestLog
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.ResourceHandler
import org.eclipse.jetty.util.Callback
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The update flow against a static file server on this machine that answers Range requests. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class UpdateTest {
    private val served = Files.createTempDirectory("served").toFile()
    private val ranges = CopyOnWriteArrayList<String>()
    private val gate = CountDownLatch(1)
    private val held = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which base reads back. HeldBodies sees each request
     * first and passes every other path on to ResourceHandler, which serves the folder.
     */
    private val server = Server(InetSocketAddress("127.0.0.1", 0)).apply {
        handler = Handler.Sequence(HeldBodies(), ResourceHandler().apply { setBaseResourceAsString(served.path) })
        // Logs one entry per request, the raw Range value or "whole" when there is none. The list
        // is copy-on-write because Jetty threads append to it while the test thread reads.
        requestLog = RequestLog { request, _ -> ranges += request.headers["Range"] ?: "whole" }
        start()
    }
    private val base = "http://127.0.0.1:${(server.connectors[0] as ServerConnector).localPort}/"
    /**
     * These initialisers run for each test instance, so every test gets its own server, folder,
     * gate and activity already past the splash.
     */
    private val app: ActivityController<MainActivity> = launchPastSplash()
    private val activity = shadowOf(app.get())
    private val packages = shadowOf(app.get().packageManager)
    private val updater = shadowOf(app.webView).getJavascriptInterface("AppUpdateBridge") as AppUpdateBridge

    @After
    fun end() {
        app.end()
        server.stop()
        // FileProvider keeps its roots for the process, but each test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Serves files named held-*, ranges too, but holds each body after its first 64 KiB until [gate] opens. */
    private inner class HeldBodies : Handler.Abstract() {
        override fun handle(request: Request, response: Response, callback: Callback): Boolean {
            val file = File(served, Request.getPathInContext(request))
            // Returning false hands the request on to the ResourceHandler later in the sequence.
            if (!file.name.startsWith("held-")) return false
            val bytes = file.readBytes()
            // Parses only the "bytes=a-b" form. For bytes=0-0 this gives from 0 and to 0, a
            // one-byte body that is never held.
            val range = request.headers["Range"]?.removePrefix("bytes=")?.split("-")?.map { it.toInt() }
            val (from, to) = range ?: listOf(0, bytes.size - 1)
            if (range != null) {
                response.status = 206
                response.headers.put("Content-Range", "bytes $from-$to/${bytes.size}")
            }
            response.headers.put("Content-Length", (to - from + 1).toLong())
            // At most 64 KiB goes out before the hold. A segment 0-1166665 has 1166666 bytes, so
            // 65536 are sent and the rest wait. A whole 200000-byte file holds back 134464.
            val first = minOf(to - from + 1, 65536)
            // Failures while writing are swallowed, so the callback is still marked succeeded.
            runCatching {
                Content.Sink.asOutputStream(response).use { out ->
                    out.write(bytes, from, first)
                    out.flush()
                    // first <= to - from means bytes remain, the only case that counts in held and
                    // blocks on gate.
                    if (first <= to - from) {
                        held.incrementAndGet()
                        gate.await()
                        out.write(bytes, from + first, to - from + 1 - first)
                    }
                }
            }
            callback.succeeded()
            return true
        }
    }

    /**
     * Random content gives each run a different digest.
     */
    private fun serve(name: String, size: Int) = File(served, name).apply { writeBytes(Random.nextBytes(size)) }

    /**
     * Lower-case hex with two digits per byte, the form the tests expect in the stored .md5 file.
     */
    private fun md5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * The path where the tests expect the bridge to cache the archive of version.
     */
    private fun cached(version: String) = File(app.get().cacheDir, "apk/calvedex-bbs-$version.apk")

    /** Gives the archive of [version] the installed app's signature, or another one. */
    private fun signArchive(version: String, sameAsInstalled: Boolean) {
        // The installed package and the archive at the cached path each get a one-entry signature
        // array, and the two match only when sameAsInstalled is true.
        packages.getInternalMutablePackageInfo(app.get().packageName).signatures = arrayOf(Signature("c0ffee"))
        val archive = PackageInfo().apply { signatures = arrayOf(Signature(if (sameAsInstalled) "c0ffee" else "badbad")) }
        packages.setPackageArchiveInfo(cached(version).path, archive)
    }

    /** Runs startUpdate as the page does and returns what is pushed back, up to onDone or onFail. */
    private fun update(file: String, version: String, md5: String): List<String> {
        // Only scripts after this index belong to this run, so pushes from earlier runs in the
        // same test are ignored.
        val from = app.page.scripts.size
        updater.startUpdate(base + file, version, md5)
        fun pushed() = app.page.scripts.drop(from).map { it.substringAfter("window.__appUpdate.") }
        val deadline = System.currentTimeMillis() + 30_000
        // Idling the main looper between sleeps lets work posted from the download thread reach
        // evaluateJavascript. The loop gives up after 30 s and returns whatever was pushed.
        while (pushed().none { it.startsWith("onDone") || it.startsWith("onFail") } && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // What the download thread does after its last push.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        return pushed()
    }

    private fun assertInstallerOpened(version: String) {
        // nextStartedActivity removes the intent it returns, so each call checks a separate start.
        val intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The archive must be offered through the app's FileProvider authority under its apk root,
        // with read permission granted to the installer.
        assertEquals("content://com.calvedex.bbs.fileprovider/apk/${cached(version).name}", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun aLargeFileComesInThreeSegmentsIsVerifiedInstalledAndThenReused() {
        val apk = serve("app-2.0.apk", 3_500_000)
        signArchive("2.0", sameAsInstalled = true)
        packages.setCanRequestPackageInstalls(true)

        // The digest is passed in upper case, so the bridge is expected to compare without regard
        // to case, and the .md5 file then holds the lower-case form.
        val pushed = update("app-2.0.apk", "2.0", md5(apk).uppercase())
        assertEquals(listOf("onProgress(100)", "onDone(0)"), pushed.takeLast(2))
        // 3500000 / 3 gives 1166666 bytes each for the first two segments, and the last,
        // 2333332-3499999, takes 1166668. bytes=0-0 is the one-byte request made before them. The
        // list is sorted because segments arrive in any order.
        assertEquals(listOf("bytes=0-0", "bytes=0-1166665", "bytes=1166666-2333331", "bytes=2333332-3499999"), ranges.sorted())
        assertArrayEquals(apk.readBytes(), cached("2.0").readBytes())
        assertEquals(md5(apk), File(cached("2.0").path + ".md5").readText())
        assertInstallerOpened("2.0")

        ranges.clear()
        // A second run with an empty digest sends no request at all and still reaches onDone and
        // the installer, so the cached archive and its .md5 are expected to be reused.
        assertEquals(listOf("onProgress(100)", "onDone(0)"), update("app-2.0.apk", "2.0", ""))
        assertEquals(emptyList<String>(), ranges)
        assertInstallerOpened("2.0")
    }

    @Test
    fun aSmallFileComesInOneRequestAndAWrongDigestDeletesIt() {
        serve("app-2.1.apk", 200_000)
        signArchive("2.1", sameAsInstalled = true)
        packages.setCanRequestPackageInstalls(true)

        val pushed = update("app-2.1.apk", "2.1", "0123456789abcdef0123456789abcdef")
        // At 200000 bytes the file comes in one request without a Range header, after the same
        // one-byte request.
        assertEquals(listOf("bytes=0-0", "whole"), ranges)
        assertEquals("onProgress(100)", pushed[pushed.size - 2])
        // Progress reaches 100 before the digest check fails. The file is then removed and nothing
        // is installed.
        assertTrue(pushed.last().startsWith("onFail"))
        assertFalse(cached("2.1").exists())
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpenAndTheReturnInstalls() {
        val apk = serve("app-2.2.apk", 100_000)
        signArchive("2.2", sameAsInstalled = true)
        packages.setCanRequestPackageInstalls(false)

        // Without install permission the run fails, but it opens the unknown-sources settings
        // screen for this package.
        assertTrue(update("app-2.2.apk", "2.2", md5(apk)).last().startsWith("onFail"))
        val settings = activity.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.calvedex.bbs", settings.dataString)

        packages.setCanRequestPackageInstalls(true)
        // Once permission is granted, returning to the activity is expected to install the
        // verified archive and push onDone(0).
        app.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertInstallerOpened("2.2")
        assertEquals("onDone(0)", app.page.scripts.last().substringAfter("window.__appUpdate."))
    }

    @Test
    fun anotherSignatureOrAMissingFileFailsWithoutInstalling() {
        val apk = serve("app-2.3.apk", 100_000)
        signArchive("2.3", sameAsInstalled = false)
        packages.setCanRequestPackageInstalls(true)
        // An archive with a different signature fails after download. A file that was never served
        // then fails too, and neither case starts anything.
        assertTrue(update("app-2.3.apk", "2.3", md5(apk)).last().startsWith("onFail"))

        assertTrue(update("app-9.9.apk", "9.9", "").last().startsWith("onFail"))
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun aCancelledUpdateDownloadsNothing() {
        serve("app-3.0.apk", 3_500_000)
        // Cancelling right after starting: within a second nothing reaches the page, and at most
        // the one-byte request reaches the server.
        updater.startUpdate(base + "app-3.0.apk", "3.0", "")
        updater.cancelUpdate()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), app.page.scripts)
        assertEquals(emptyList<String>(), ranges.filter { it != "bytes=0-0" })
    }

    @Test
    fun aCancelWhileTheBodiesStreamInstallsNothing() {
        packages.setCanRequestPackageInstalls(true)
        // The 3.5 MB file stalls three segment bodies and the 200000-byte file one whole body,
        // matching how the earlier tests split them.
        for ((version, size, bodies) in listOf(Triple("3.1", 3_500_000, 3), Triple("3.2", 200_000, 1))) {
            serve("held-$version.apk", size)
            signArchive(version, sameAsInstalled = true)
            val before = held.get()
            updater.startUpdate(base + "held-$version.apk", version, "")
            // Waits until every body of this version is stalled behind gate.
            while (held.get() < before + bodies) Thread.sleep(10)
            // The app has the headers and reads the first bytes.
            Thread.sleep(300)
            updater.cancelUpdate()
        }
        // Opening gate lets every stalled body finish after both cancels. The app must then
        // neither install nor report a result, though progress pushes may still appear.
        gate.countDown()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.nextStartedActivity)
        assertEquals(emptyList<String>(), app.page.scripts.filter { "onDone" in it || "onFail" in it })
    }
}
