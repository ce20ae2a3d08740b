/*
 * Exposes version details and an in-app APK update flow to a WebView's JavaScript, and reports
 * results back by calling window.__appUpdate.onProgress, onFail or onDone. startUpdate first
 * reuses a cached or pending APK whose MD5 checks out. Otherwise it probes the server with a
 * one-byte Range request, then runs either a three-segment parallel download or a single-stream
 * one, and falls back to single-stream on any segment error. Every in-flight OkHttp call sits in
 * one shared list so all can be cancelled together, and an atomic flag lets only one download run.
 * Each finished file is verified, given an .md5 sidecar, compared by signature with the installed
 * app and handed to the system installer, waiting for install permission through a lifecycle
 * observer if needed.
 */
package com.calvedex.bbs.ui.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 应用内更新器桥。进度/结果通过 evaluateJavascript 推回 JS。
 */
class AppUpdateBridge(
    private val activity: Activity,
    private val webView: WebView,
) {

    /**
     * One client serves the probe, the segment requests and the single download, so all of them
     * share these timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Taken by compareAndSet in startUpdate and released by finishWith, by single-download failure
     * and by cancelUpdate, so a second startUpdate while busy does nothing.
     */
    private val downloading = AtomicBoolean(false)
    /**
     * Callbacks add and remove calls on OkHttp threads while cancelOthers iterates, which is why a
     * copy-on-write list is used.
     */
    private val calls = CopyOnWriteArrayList<Call>()
    private val SEGMENTS = 3
    /**
     * One MiB, so the parallel path needs total > 3 × 1,048,576 = 3,145,728 bytes; a file of
     * exactly 3,145,728 bytes goes single-stream.
     */
    private val MIN_SEGMENT = 1L shl 20
    private val BUF_SIZE = 64 * 1024

    /**
     * APK waiting for install permission, with its source URL, so a repeat startUpdate for the
     * same URL can install it without downloading again.
     */
    private var pendingApk: File? = null
    private var pendingUrl: String? = null
    private var lastUrl: String? = null
    private var resumeWatcher: LifecycleEventObserver? = null
    /**
     * Lower-cased expected digest from the latest startUpdate; when empty, apkMatches falls back
     * to the .md5 sidecar.
     */
    private var pendingMd5: String = ""

    /**
     * Any lookup failure yields 0.
     */
    @JavascriptInterface
    fun getVersionCode(): Int =
        runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode }.getOrDefault(0)

    @JavascriptInterface
    fun getVersionName(): String =
        runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty() }
            .getOrDefault("")

    /**
     * Builds a label such as "V 1.2 Release <stamp>"; it is empty when versionName is empty, and
     * the stamp part is empty when the meta-data key is absent.
     */
    @JavascriptInterface
    fun getBuildMark(): String = runCatching {
        val pm = activity.packageManager
        val ai = pm.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
        val name = pm.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
        val stamp = ai.metaData?.getString("mly_build_stamp").orEmpty()
        val dbg = if ((ai.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) "Debug" else "Release"
        if (name.isEmpty()) "" else "V $name $dbg $stamp"
    }.getOrDefault("")

    @JavascriptInterface
    fun startUpdate(url: String, versionName: String, expectedMd5: String = "") {
        // Normalised so it compares equal to md5Of's lower-case hex output.
        pendingMd5 = expectedMd5.trim().lowercase()
        val cached = updateFile(versionName)
        // The cache path depends only on versionName, so a verified earlier download of the same
        // version is installed at once.
        if (cached.exists() && cached.length() > 0L && apkMatches(cached, pendingMd5)) {
            push("onProgress", 100)
            pendingApk = cached
            pendingUrl = url
            install(cached)
            return
        }

        // Covers an APK held back for install permission whose URL matches this request.
        val pending = pendingApk
        if (pending != null && pending.exists() && pending.length() > 0L && pendingUrl == url) {
            if (apkMatches(pending, pendingMd5)) {
                install(pending)
                return
            }
        }
        // Only the caller that flips the flag from false to true starts a download.
        if (!downloading.compareAndSet(false, true)) return
        lastUrl = url
        probeAndDownload(url, versionName)
    }

    /**
     * With an expected digest, the computed hex must equal it exactly; without one, the sidecar
     * written by writeSidecar must match, ignoring case. Any I/O error counts as a mismatch.
     */
    private fun apkMatches(file: File, expected: String): Boolean = try {
        val got = md5Of(file)
        if (expected.isNotEmpty()) got == expected else {
            val sidecar = File(file.parentFile, file.name + ".md5")
            sidecar.exists() && sidecar.readText().trim().equals(got, ignoreCase = true)
        }
    } catch (_: Exception) {
        false
    }

    private fun md5Of(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { ins ->
            val buf = ByteArray(BUF_SIZE)
            while (true) {
                val n = ins.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lower-case hex digits, giving a 32-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Written only after a verified finish, so a later startUpdate with no expected digest can
     * still accept the cached file.
     */
    private fun writeSidecar(file: File) {
        runCatching { File(file.parentFile, file.name + ".md5").writeText(md5Of(file)) }
    }

    private fun probeAndDownload(url: String, versionName: String) {
        // The 0-0 range asks for a single byte so the response reveals range support and the full
        // size without fetching the body.
        val probe = client.newCall(Request.Builder().url(url).header("Range", "bytes=0-0").build())
        calls.add(probe)
        probe.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                calls.remove(call)
                // A probe stopped by cancelUpdate starts no download.
                if (call.isCanceled()) return
                singleDownload(url, versionName)
            }

            override fun onResponse(call: Call, response: Response) {
                calls.remove(call)
                // Example: status 206 with "bytes 0-0/5000000" gives total 5,000,000, which
                // exceeds 3,145,728 and selects multiDownload.
                val partial = response.code == 206
                val total = parseTotal(response.header("Content-Range"))
                // The probe body is not needed, so it is closed before the real download starts.
                response.close()
                if (partial && total > SEGMENTS * MIN_SEGMENT) {
                    multiDownload(url, versionName, total)
                } else {
                    singleDownload(url, versionName)
                }
            }
        })
    }

    private fun parseTotal(contentRange: String?): Long {
        val m = Regex("/(\\d+)\\s*$").find(contentRange.orEmpty()) ?: return -1L
        return m.groupValues[1].toLongOrNull() ?: -1L
    }

    private fun updateFile(versionName: String): File {
        val dir = File(activity.cacheDir, "apk").apply { mkdirs() }
        // Characters outside the allowed set become underscores, so "1.2 beta" becomes "1.2_beta";
        // an empty name becomes "update".
        val safe = versionName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "update" }
        return File(dir, "calvedex-bbs-$safe.apk")
    }

    private fun multiDownload(url: String, versionName: String, total: Long) {
        val out = updateFile(versionName)
        val raf = try {
            // Pre-sizing the file lets each segment write at its own offset in any order.
            RandomAccessFile(out, "rw").apply { setLength(total) }
        } catch (e: Exception) {
            finishWith(0, "下载失败：${e.message ?: "无法写入文件"}"); return
        }
        val done = AtomicLong(0)
        val parts = AtomicInteger(0)
        val lastPct = AtomicInteger(-1)
        val errored = AtomicBoolean(false)

        // With total 10,000,000 and seg 3,333,333 the ranges are 0-3333332, 3333333-6666665 and
        // 6666666-9999999; the last range absorbs any remainder.
        val seg = total / SEGMENTS
        for (i in 0 until SEGMENTS) {
            val start = i * seg
            val end = if (i == SEGMENTS - 1) total - 1 else start + seg - 1
            val call = client.newCall(
                Request.Builder().url(url).header("Range", "bytes=$start-$end").build()
            )
            calls.add(call)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    calls.remove(call)
                    // Cancelled calls and calls after another segment has already failed only
                    // close the file; getAndSet lets just one segment start the fallback.
                    if (call.isCanceled() || errored.getAndSet(true)) {
                        runCatching { raf.close() }
                        return
                    }
                    cancelOthers()
                    runCatching { raf.close() }
                    out.delete()
                    // Resets the JS progress bar before the single-stream retry begins from zero.
                    push("onProgress", 0)
                    singleDownload(url, versionName)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // Once another segment has failed, later responses are dropped.
                        if (errored.get()) { response.close(); return }
                        if (!response.isSuccessful) {
                            response.close()
                            throw IOException("服务器返回 ${response.code}")
                        }
                        val body = response.body ?: throw IOException("响应为空")
                        body.byteStream().use { ins ->
                            var off = start
                            val buf = ByteArray(BUF_SIZE)
                            while (true) {
                                val n = ins.read(buf)
                                if (n <= 0) break
                                // Seek and write share one file pointer, so they must happen
                                // together under the lock or segments would overwrite each other's
                                // offsets.
                                synchronized(raf) {
                                    raf.seek(off)
                                    raf.write(buf, 0, n)
                                }
                                off += n
                                // done adds up bytes from all segments, so the percentage reflects
                                // the whole file.
                                val pct = (done.addAndGet(n.toLong()) * 100 / total).toInt().coerceIn(0, 100)
                                if (pct != lastPct.get()) {
                                    // getAndSet keeps two threads that reach the same value from
                                    // both pushing it.
                                    val prev = lastPct.getAndSet(pct)
                                    if (prev != pct) push("onProgress", pct)
                                }
                            }
                        }
                        // The call stays in the list while its body streams, so cancelUpdate and
                        // the fallback can stop it.
                        calls.remove(call)
                        // Whichever segment finishes last closes the file and completes the
                        // update.
                        if (parts.incrementAndGet() == SEGMENTS) {
                            runCatching { raf.close() }
                            finishWith(100, null, out)
                        }
                    } catch (e: Exception) {
                        calls.remove(call)
                        // A segment stopped by cancelUpdate or by the fallback only closes the file.
                        if (call.isCanceled()) {
                            runCatching { raf.close() }
                            return
                        }
                        // getAndSet lets only the first failing segment cancel the others and
                        // start the fallback.
                        if (!errored.getAndSet(true)) {
                            cancelOthers()
                            runCatching { raf.close() }
                            out.delete()
                            push("onProgress", 0)
                            singleDownload(url, versionName)
                        }
                    }
                }
            })
        }
    }

    /**
     * A plain GET that writes the whole body to the same cache path and overwrites any partial
     * file.
     */
    private fun singleDownload(url: String, versionName: String) {
        val call = client.newCall(Request.Builder().url(url).build())
        calls.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                calls.remove(call)
                downloading.set(false)
                // The flag is cleared before the cancel check, so a cancelled download also frees
                // the bridge for the next startUpdate.
                if (call.isCanceled()) return
                push("onFail", "下载失败：${e.message ?: "网络错误"}")
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (!response.isSuccessful) {
                        response.close()
                        finishWith(0, "下载失败：服务器返回 ${response.code}")
                        return
                    }
                    val body = response.body ?: run {
                        finishWith(0, "下载失败：响应为空")
                        return
                    }
                    // This may be -1 when the length is unknown; then no progress is pushed until
                    // finishWith sends 100.
                    val total = body.contentLength()
                    val out = updateFile(versionName)
                    var read = 0L
                    var lastPct = -1
                    body.byteStream().use { ins ->
                        FileOutputStream(out).use { fos ->
                            val buf = ByteArray(BUF_SIZE)
                            while (true) {
                                val n = ins.read(buf)
                                if (n <= 0) break
                                fos.write(buf, 0, n)
                                read += n
                                if (total > 0) {
                                    val pct = (read * 100 / total).toInt().coerceIn(0, 100)
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        push("onProgress", pct)
                                    }
                                }
                            }
                        }
                    }
                    // The call stays in the list while the body streams, so cancelUpdate can
                    // stop it.
                    calls.remove(call)
                    finishWith(100, null, out)
                } catch (e: Exception) {
                    // A download stopped by cancelUpdate stays silent, as in onFailure.
                    if (call.isCanceled()) return
                    finishWith(0, "下载失败：${e.message ?: "读写错误"}")
                }
            }
        })
    }

    /**
     * Shared by segment fallback and cancelUpdate; cancel errors are ignored and the list is
     * emptied afterwards.
     */
    private fun cancelOthers() {
        calls.forEach { runCatching { it.cancel() } }
        calls.clear()
    }

    @JavascriptInterface
    fun cancelUpdate() {
        cancelOthers()
        downloading.set(false)
    }

    /**
     * Error results push onFail and stop. Success pushes the final progress, checks the file
     * against pendingMd5, deleting it on mismatch, and only then writes the sidecar and installs.
     */
    private fun finishWith(progress: Int, error: String?, file: File? = null) {
        downloading.set(false)
        calls.clear()
        if (error != null) {
            push("onFail", error)
            return
        }
        if (progress > 0) push("onProgress", progress)
        if (file != null) {
            if (pendingMd5.isNotEmpty() && !apkMatches(file, pendingMd5)) {
                runCatching { file.delete() }
                push("onFail", "安装包校验失败，请重新下载")
                return
            }
            writeSidecar(file)
            install(file)
        }
    }

    /**
     * Compares the archive's signature list with the installed package's, byte for byte and in
     * order; a missing archive, package or signature list counts as different.
     */
    private fun sameSignature(file: File): Boolean {
        val pm = activity.packageManager
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        val installed = runCatching {
            pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        }.getOrNull() ?: return false
        val a = archive.signatures?.map { it.toByteArray().toList() }
        val b = installed.signatures?.map { it.toByteArray().toList() }
        if (a.isNullOrEmpty() || b.isNullOrEmpty()) return false
        return a == b
    }

    /**
     * The signature check comes first because an APK with a different signature cannot update the
     * installed app; in that case the pending state is dropped.
     */
    private fun install(file: File) {
        if (!sameSignature(file)) {
            pendingApk = null
            pendingUrl = null
            push("onFail", "这个更新包与已安装的应用签名不同（Debug 与 Release 用的是两把签名），请先卸载旧版再安装")
            return
        }
        // Without permission the file is kept pending, the user is sent to the settings page, and
        // a resume observer retries.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pendingApk = file
            // lastUrl is stored so a repeat startUpdate with the same URL matches the pending
            // file.
            pendingUrl = lastUrl
            push("onFail", "请先允许本应用安装应用，授权后会自动继续")
            runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    )
                )
            }
            watchReturnForInstall()
            return
        }
        pendingApk = null
        pendingUrl = null
        try {
            // The authority must match a FileProvider declared as "<package>.fileprovider" for the
            // installer to read the file.
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            // onDone means the installer was launched, not that the installation finished.
            push("onDone", 0)
        } catch (e: Exception) {
            push("onFail", "无法打开安装器：${e.message ?: "未知原因"}")
        }
    }

    /**
     * Registers at most one observer, and only when the activity is a LifecycleOwner.
     */
    private fun watchReturnForInstall() {
        if (resumeWatcher != null) return
        val owner = activity as? LifecycleOwner ?: return
        val obs = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            val apk = pendingApk
            // If the pending file is gone, the observer removes itself and stops retrying.
            if (apk == null || !apk.exists()) {
                resumeWatcher?.let { owner.lifecycle.removeObserver(it); resumeWatcher = null }
                return@LifecycleEventObserver
            }
            if (activity.packageManager.canRequestPackageInstalls()) {
                // The observer is removed before install, so install can register a fresh one if
                // permission is still missing.
                resumeWatcher?.let { owner.lifecycle.removeObserver(it) }
                resumeWatcher = null
                install(apk)
            }
        }
        resumeWatcher = obs
        // install() runs on an OkHttp thread after a download; lifecycle observers are added on
        // the main thread only.
        activity.runOnUiThread { owner.lifecycle.addObserver(obs) }
    }

    /** 把数值结果回传给 JS，数值直接拼字面量，文案整段转义（含中文与引号） */
    private fun push(fn: String, payload: Any) {
        // Ints are written as bare literals, and other values are quoted by JSONObject.quote so
        // quotes and non-ASCII text stay valid JavaScript.
        val arg = when (payload) {
            is Int -> payload.toString()
            else -> JSONObject.quote(payload.toString())
        }
        // Callbacks run on OkHttp threads, and WebView calls must run on the UI thread, so the
        // script is posted there. The window.__appUpdate guard skips the call when the page has no
        // handler.
        webView.post {
            webView.evaluateJavascript(
                "window.__appUpdate && window.__appUpdate.$fn($arg)",
                null
            )
        }
    }
}
