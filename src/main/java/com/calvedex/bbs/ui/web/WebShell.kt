/*
 * The forum page in a WebView that fills the screen. It joins the parts of ui/web: links that
 * isInAppUrl accepts stay in the WebView and the rest open in the system browser; the page's
 * <input type="file"> goes to the system picker through FileChooserHolder; the four JS bridges are
 * registered under fixed names; and a pending auth code is handed to the forum's OAuth return page
 * once, then cleared through onCodeHandled.
 */
package com.calvedex.bbs.ui.web

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

private const val HOME_URL = "https://bbs.forum.example/"

/** 论坛的 OAuth 回跳页，授权码作为 code 参数交给它。 */
private const val OAUTH_RETURN_URL = "https://bbs.forum.example/oauth/callback"

@Composable
fun WebShell(
    modifier: Modifier = Modifier,
    pendingCode: String?,
    onCodeHandled: () -> Unit,
) {
    val activity = LocalContext.current as Activity
    val chooser = remember { FileChooserHolder() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        chooser.take()?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
    }
    val webView = remember {
        WebView(activity).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    if (isInAppUrl(url)) return false
                    openInBrowser(view.context, url)
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    view: WebView,
                    callback: ValueCallback<Array<Uri>>,
                    params: FileChooserParams,
                ): Boolean {
                    chooser.cancel()
                    chooser.pending = callback
                    runCatching { picker.launch(params.createIntent()) }.onFailure { chooser.cancel() }
                    return true
                }
            }
            addJavascriptInterface(AuthBridge { openInBrowser(activity, it) }, "AuthBridge")
            addJavascriptInterface(AppSignature(), "AppSignature")
            addJavascriptInterface(AppUpdateBridge(activity, this), "AppUpdateBridge")
            addJavascriptInterface(StorageBridge(activity, this), "StorageBridge")
            loadUrl(HOME_URL)
        }
    }
    LaunchedEffect(pendingCode) {
        if (pendingCode != null) {
            webView.loadUrl("$OAUTH_RETURN_URL?code=$pendingCode")
            onCodeHandled()
        }
    }
    AndroidView(factory = { webView }, modifier = modifier.fillMaxSize())
}
