/*
 * Stand-in for the device's WebView provider, which Robolectric lacks, in the one place the app
 * reaches it: WebChromeClient.FileChooserParams.parseResult, which on a device hands the picker's
 * result to the provider. Not part of the app; robolectric.properties installs it for every
 * Robolectric run. A picked result gives its file, or each file of a multiple pick; anything else
 * gives null.
 */
package androidwebview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
