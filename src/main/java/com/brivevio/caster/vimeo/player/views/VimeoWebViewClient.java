package com.brivevio.caster.vimeo.player.views;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every navigation of the player page inside the WebView.
 */
public class VimeoWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
