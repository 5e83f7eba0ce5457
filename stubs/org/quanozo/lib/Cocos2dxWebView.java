// Stand-in for org.quanozo.lib.Cocos2dxWebView of the Cocos2d-x engine's Java side (shipped with the
// viewer engine's native library, which can't be had here): the web view the engine shows pages in.
package org.quanozo.lib;

import android.content.Context;
import android.webkit.WebView;

public class Cocos2dxWebView extends WebView {

    public Cocos2dxWebView(Context context) {
        super(context);
    }
}
