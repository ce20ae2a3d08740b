package com.calvedex.bbs.ui.web

import android.webkit.JavascriptInterface

/**
 * 暴露给 WebView 的登录 JS 桥。
 *
 * 只有通过 [isAllowedLoginUrl] 校验的 URL 才会交给 [onLogin]。
 */
class AuthBridge(private val onLogin: (String) -> Unit) {
    @JavascriptInterface
    fun login(url: String?) {
        if (!isAllowedLoginUrl(url)) return
        onLogin(url!!)
    }
}
