/*
 * Classifies links and callback URIs. It decides whether an https link stays in the app and hands
 * other links to the system browser. It admits only https paths under /oauth/ on the forum host
 * for the login bridge. It also extracts the code parameter from the app's own scheme callback.
 */
package com.calvedex.bbs.ui.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri

private const val AUTH_SCHEME = "forumapp" // 授权回跳的 scheme

private const val AUTH_HOST = "oauth"

private val IN_APP_HOSTS = setOf("bbs.forum.example") // 在应用内打开的主机

/** 论坛 https 链接返回 true（留在应用内）；其余链接或无法解析时返回 false。 */
fun isInAppUrl(url: String?): Boolean {
    // runCatching turns any exception from parsing, such as a null url, into false instead of
    // throwing.
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    return uri.scheme == "https" && uri.host in IN_APP_HOSTS
}

/** 用系统浏览器打开；出错吞掉。 */
fun openInBrowser(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
    }
}

/** 仅放行论坛可信 OAuth 落地页，防恶意页面滥用 JS 授权桥。 */
internal fun isAllowedLoginUrl(url: String?): Boolean {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    return uri.scheme == "https" && uri.host == "bbs.forum.example" && uri.path.orEmpty().startsWith("/oauth/")
}

/** 解析 `forumapp://oauth?code=...`；非回跳或非法返回 null。 */
fun parseAuthCode(uri: Uri?): String? {
    if (uri == null || uri.scheme != AUTH_SCHEME || uri.host != AUTH_HOST) return null
    val code = uri.getQueryParameter("code") ?: return null
    // The code must be 8 to 96 ASCII letters or digits; for example, a 7-character code or one
    // containing '-' yields null.
    return code.takeIf { it.matches(Regex("^[A-Za-z0-9]{8,96}$")) }
}
