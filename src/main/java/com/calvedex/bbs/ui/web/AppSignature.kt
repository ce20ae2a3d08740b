/*
 * Gives page JavaScript an RSA signing identity held in the Android keystore. Each bridge call
 * opens the keystore, creates the key pair under a fixed alias on first use, and then reads the
 * certificate's public key or signs with the private key. The object caches nothing, so every call
 * repeats the keystore load and key lookup. Failures become false or an empty string rather than
 * exceptions.
 */
package com.calvedex.bbs.ui.web

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.JavascriptInterface
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

/**
 * 向论坛前端暴露的"应用请求签名"JS 桥（@JavascriptInterface）。
 *
 * 使用 Android Keystore 中的 RSA 密钥（无需用户认证即可签名）：
 *  - [available] —— 密钥存在（或可生成）且公钥可读时为 true
 *  - [pubkey] —— 公钥（DER 编码 → Base64）；失败时返回 ""
 *  - [sign] —— 用该密钥对 [payload] 的 UTF-8 字节做 SHA256withRSA 签名，返回 Base64；
 *    任何失败都返回 ""（JS 桥不抛异常）。
 *
 * 私钥留在 Keystore 中，不会导出。
 */
class AppSignature {
    private val alias = "mly-req-sign-v1"

    private fun keyStore(): KeyStore? =
        try { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } } catch (_: Throwable) { null }

    /** 确保签名密钥存在（不存在则生成）。失败返回 null。无用户认证要求。 */
    private fun ensureKey(ks: KeyStore): PrivateKey? = try {
        // getKey returns null when the alias is absent, which sends control to generation; the
        // password is null.
        val existing = ks.getKey(alias, null) as? PrivateKey
        if (existing != null) existing
        else {
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            gen.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            // Generating under the alias stores the pair in the keystore, so later getKey and
            // getCertificate calls find it.
            gen.generateKeyPair().private
        }
    } catch (_: Throwable) { null }

    /** 密钥已存在（或可生成）且公钥可读时为 true。 */
    @JavascriptInterface
    fun available(): Boolean {
        val ks = keyStore() ?: return false
        // Calling ensureKey here may generate the key as a side effect; both the private key and
        // the certificate's public key must be reachable.
        return ensureKey(ks) != null && publicKeyOf(ks) != null
    }

    /** 公钥（DER → Base64）。密钥不可用时返回 ""。 */
    @JavascriptInterface
    fun pubkey(): String {
        return try {
            val ks = keyStore() ?: return ""
            if (ensureKey(ks) == null) return ""
            val der = publicKeyOf(ks) ?: return ""
            Base64.encodeToString(der, Base64.NO_WRAP)
        } catch (_: Throwable) {
            ""
        }
    }

    /** 用应用密钥对 [payload] 字节做 SHA256withRSA 签名，返回 Base64。
     *  空输入或任何失败返回 ""。 */
    @JavascriptInterface
    fun sign(payload: String?): String {
        // A null or empty payload returns "" before the keystore is opened.
        if (payload.isNullOrEmpty()) return ""
        return try {
            val ks = keyStore() ?: return ""
            val key = ensureKey(ks) ?: return ""
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initSign(key)
            sig.update(payload.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            ""
        }
    }

    private fun publicKeyOf(ks: KeyStore): ByteArray? = try {
        // encoded gives the public key's X.509 DER bytes, taken from the certificate stored with
        // the pair.
        ks.getCertificate(alias)?.publicKey?.encoded
    } catch (_: Throwable) { null }
}
