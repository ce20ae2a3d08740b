/*
 * Calls three of the JavaScript bridges from Kotlin, as the page would, by fetching the objects
 * WebShell registered on the WebView. Each test gets a fresh activity launched past the splash and
 * ends it afterwards. The checks cover request signing against the exported public key, version
 * details from the manifest, and how storage is counted and cleared.
 */
package com.calvedex.bbs

import com.calvedex.bbs.ui.web.AppSignature
import com.calvedex.bbs.ui.web.AppUpdateBridge
import com.calvedex.bbs.ui.web.StorageBridge
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class BridgesTest {
    private val app: ActivityController<MainActivity> = launchPastSplash()

    /**
     * Looks up the object registered under name on the launched WebView and casts it to the bridge
     * type the caller asks for.
     */
    private inline fun <reified T> bridge(name: String) = shadowOf(app.webView).getJavascriptInterface(name) as T

    @After
    fun end() = app.end()

    @Test
    fun requestsAreSignedWithOneKeystoreKeyThatThePublicKeyVerifies() {
        val signer = bridge<AppSignature>("AppSignature")
        assertTrue(signer.available())
        // pubkey() is read as Base64 of an X.509 RSA public key, and every signature must verify
        // with SHA256withRSA over the payload's UTF-8 bytes, including a payload with Chinese text
        // and quotes.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(signer.pubkey())))
        for (payload in listOf("GET /api/thread/42 1765900000", "回帖 \"你好\"")) {
            val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(key) }
            verifier.update(payload.toByteArray(Charsets.UTF_8))
            assertTrue(payload, verifier.verify(Base64.getDecoder().decode(signer.sign(payload))))
        }
        // An empty payload is expected to give an empty string rather than a signature.
        assertEquals("", signer.sign(""))
    }

    @Test
    fun versionInfoComesFromTheManifest() {
        val update = bridge<AppUpdateBridge>("AppUpdateBridge")
        assertEquals(1, update.getVersionCode())
        assertEquals("1.0", update.getVersionName())
        assertTrue(update.getBuildMark(), update.getBuildMark().matches(Regex("V 1\\.0 Release \\d{8}-\\d{4}")))
    }

    @Test
    fun storageIsCountedAndClearedByPart() {
        val activity = app.get()
        fun write(file: File, bytes: Int) = file.apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(bytes))
        write(File(activity.cacheDir, "apk/calvedex-bbs-1.1.apk"), 1000)
        write(File(activity.cacheDir, "apk/calvedex-bbs-1.2.apk"), 500)
        write(File(activity.cacheDir, "apk/calvedex-bbs-1.2.apk.md5"), 32)
        write(File(activity.cacheDir, "images/a.jpg"), 300)
        write(File(activity.filesDir, "settings.json"), 200)
        val storage = bridge<StorageBridge>("StorageBridge")
        val info = JSONObject(storage.info())
        // Expected figures: apkBytes is 1000 + 500 + 32 = 1532, so the .md5 file counts toward
        // bytes while apkCount stays 2. cacheBytes is 300, from images only, not the apk folder in
        // the same cacheDir. dataBytes is 200, and totalBytes is 1532 + 300 + 200 = 2032.
        assertEquals(listOf(1532L, 2L, 300L, 200L, 2032L), listOf("apkBytes", "apkCount", "cacheBytes", "dataBytes", "totalBytes").map { info.getLong(it) })

        // clearCache returns the 300 bytes it freed and leaves the apk folder alone, and after one
        // frame the WebView's own cache has been cleared too.
        assertEquals(300L, storage.clearCache())
        idleFor(16)
        assertTrue(shadowOf(app.webView).wasClearCacheCalled())
        assertEquals(1532L, JSONObject(storage.info()).getLong("apkBytes"))

        // clearApks frees the other 1532 bytes, which leaves only the 200 data bytes.
        assertEquals(1532L, storage.clearApks())
        assertEquals(200L, JSONObject(storage.info()).getLong("totalBytes"))
    }
}
