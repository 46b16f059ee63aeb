/*
 * Moves the page's full-screen custom view into fullScreenLayout while videoContainer is hidden,
 * and restores the container when the page leaves full screen. customView and customViewCallback
 * hold the one active full-screen view from onShowCustomView until onHideCustomView, and
 * isCustomViewShowing reads that state.
 */
package com.brivevio.caster.vimeo.player.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the HTML5 full-screen view of the player page in fullScreenLayout and hides the normal
 * video container meanwhile; onHideCustomView brings the container back.
 */
public class VideoChromeClient extends WebChromeClient {

    private final ViewGroup fullScreenLayout;
    private final ViewGroup videoContainer;
    private final View loadingView;
    private final WebView webView;

    private View customView;
    private CustomViewCallback customViewCallback;

    public VideoChromeClient(ViewGroup fullScreenLayout, ViewGroup videoContainer, View loadingView, WebView webView) {
        this.fullScreenLayout = fullScreenLayout;
        this.videoContainer = videoContainer;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    /**
     * Sets the height of the WebView in pixels.
     */
    public void setVideoHeight(int height) {
        // Without layout params there is nothing to resize; requestLayout makes the new height
        // take effect.
        if (webView != null && webView.getLayoutParams() != null) {
            webView.getLayoutParams().height = height;
            webView.requestLayout();
        }
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is held at a time: a second request is refused at once by telling
        // its callback the view is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // INVISIBLE rather than GONE keeps the container's space in the layout while the
        // full-screen view covers it.
        videoContainer.setVisibility(View.INVISIBLE);
        fullScreenLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        if (customView != null) {
            fullScreenLayout.removeView(customView);
            customView = null;
            videoContainer.setVisibility(View.VISIBLE);
            // The callback is told once and then dropped, and customView is already null, so a
            // repeated hide call does nothing.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }
}
