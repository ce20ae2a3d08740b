package com.calvedex.bbs.ui.web

import android.net.Uri
import android.webkit.ValueCallback

/** WebView <input type="file"> 选择回调的暂存：启动选择器前存入，结果返回时取出；
 *  也可取消。纯内存持有。 */
internal class FileChooserHolder {
    var pending: ValueCallback<Array<Uri>>? = null

    /** 取出待投递的回调并清空。 */
    fun take(): ValueCallback<Array<Uri>>? = pending.also { pending = null }

    /** 以 null 结果结束挂起的选择并清空，让 <input type=file> 得以重新可点。 */
    fun cancel() {
        pending?.onReceiveValue(null)
        pending = null
    }
}
