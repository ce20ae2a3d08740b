/*
 * Measures and clears the app's cache and private files for page JavaScript, treating cacheDir/apk
 * as a separate bucket. Sizes come from a recursive walk that sums file lengths. The cache figure
 * is the whole cache directory minus the apk subtree. Each clear method measures, deletes files
 * while keeping directories, measures again, and reports the difference.
 */
package com.calvedex.bbs.ui.web

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.File
import org.json.JSONObject

/**
 * 存储管理的 JS 桥。
 *
 * - [info] → JSON `{ apkBytes, apkCount, cacheBytes, dataBytes, totalBytes }`
 * - [clearApks] 清空 缓存/apk/；返回释放的字节数
 * - [clearCache] 清空缓存目录中除 apk/ 以外的内容及 WebView 缓存；返回释放的字节数
 * - dataBytes 是应用私有文件目录的大小，不会被清空。
 *
 * 方法在 JS 桥线程上同步运行；WebView 缓存清空通过 post 到 WebView 所在线程执行。
 */
class StorageBridge(private val activity: Activity, private val webView: WebView) {

    /** 汇总各分区大小。 */
    @JavascriptInterface
    fun info(): String {
        val apkDirFile = File(activity.cacheDir, "apk")
        val apkBytes = sizeOf(apkDirFile)
        // apk/ sits inside cacheDir, so its bytes are subtracted to avoid counting them twice; for
        // example, a 10 MB cache holding 4 MB of apks reports 6 MB.
        val cacheBytes = (sizeOf(activity.cacheDir) - apkBytes).coerceAtLeast(0L)
        val dataBytes = sizeOf(activity.filesDir)
        val total = apkBytes + cacheBytes + dataBytes
        return JSONObject().apply {
            put("apkBytes", apkBytes)
            put("apkCount", countApk(apkDirFile))
            put("cacheBytes", cacheBytes)
            put("dataBytes", dataBytes)
            put("totalBytes", total)
        }.toString()
    }

    /** 仅删除 apk/ 目录中的文件。返回释放的大小。 */
    @JavascriptInterface
    fun clearApks(): Long {
        val apkDirFile = File(activity.cacheDir, "apk")
        val apkBytes = sizeOf(apkDirFile)
        deleteChildren(apkDirFile)
        // Files that fail to delete stay in the second measurement, so the result counts only
        // bytes actually removed.
        return apkBytes - sizeOf(apkDirFile)
    }

    /**
     * 清空缓存目录中除 apk/ 以外的文件，并清空 WebView 的 HTTP 缓存。
     * 返回缓存目录（不含 apk/）释放的大小。
     */
    @JavascriptInterface
    fun clearCache(): Long {
        val apkDirFile = File(activity.cacheDir, "apk")
        val apkBytes = sizeOf(apkDirFile)
        val before = (sizeOf(activity.cacheDir) - apkBytes).coerceAtLeast(0L)
        // WebView API 需在其所在线程上调用。
        webView.post { webView.clearCache(true) }
        activity.cacheDir.listFiles()?.forEach { child ->
            // 保留 apk/ 目录。
            if (child.absolutePath != apkDirFile.absolutePath) deleteChildren(child)
        }
        val after = (sizeOf(activity.cacheDir) - sizeOf(apkDirFile)).coerceAtLeast(0L)
        return (before - after).coerceAtLeast(0L)
    }

    private fun countApk(dir: File): Int {
        val kids = dir.listFiles() ?: return 0
        var n = 0
        // Only regular files ending in .apk, in any letter case, are counted; subdirectories are
        // not searched.
        for (f in kids) if (f.isFile && f.name.endsWith(".apk", ignoreCase = true)) n++
        return n
    }

    private fun sizeOf(file: File?): Long {
        if (file == null || !file.exists()) return 0L
        if (file.isFile) return file.length()
        var total = 0L
        file.listFiles()?.forEach { total += sizeOf(it) }
        return total
    }

    /** 删除文件，或递归删除目录中的文件（目录本身保留）。 */
    private fun deleteChildren(file: File) {
        if (!file.exists()) return
        if (file.isFile) { file.delete(); return }
        file.listFiles()?.forEach { deleteChildren(it) }
    }
}
