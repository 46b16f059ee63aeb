/*
 * Hosts an OAuth authorization page. The controller supplies the layout, the redirect uri and the
 * JavaScript setting, and the fragment loads the authorization url into the layout's WebView and
 * watches each navigation. Only a navigation that starts with the redirect uri is intercepted: its
 * query parameters go to the controller and the fragment removes itself.
 */
package com.brivevio.caster.vimeo.auth;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.http.GenericUrl;

/**
 * Shows the authorization page in the WebView that OAuthDialogController builds (id
 * android.R.id.primary). When the page redirects to the controller's redirect uri, the code or
 * error of the redirect is handed to the controller and the fragment removes itself.
 */
public class AuthDialogFragment extends Fragment {

    private GenericUrl authorizationUrl;
    private OAuthDialogController controller;

    /**
     * Both values are kept only in fields, so a fragment made any other way has a null controller
     * and builds no view.
     */
    public static AuthDialogFragment newInstance(GenericUrl authorizationUrl, OAuthDialogController controller) {
        final AuthDialogFragment fragment = new AuthDialogFragment();
        fragment.authorizationUrl = authorizationUrl;
        fragment.controller = controller;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (controller == null) {
            return null;
        }
        final View view = controller.onCreateView(inflater, container, savedInstanceState);
        // Without a WebView under android.R.id.primary, the controller's view is returned as is
        // and nothing is loaded.
        final WebView webView = (WebView) view.findViewById(android.R.id.primary);
        if (webView != null && authorizationUrl != null) {
            webView.getSettings().setJavaScriptEnabled(controller.isJavascriptEnabledForWebView());
            // Returning true keeps the WebView from loading the redirect; returning false lets
            // every other page load normally.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleRedirect(url);
                }
            });
            webView.loadUrl(authorizationUrl.build());
        }
        return view;
    }

    private boolean handleRedirect(String url) {
        final String redirect = controller.getRedirectUri();
        // This is a prefix test, so the redirect uri followed by ?code=abc matches and yields code
        // abc and a null error.
        if (url != null && redirect != null && url.startsWith(redirect)) {
            final Uri uri = Uri.parse(url);
            controller.set(uri.getQueryParameter("code"), uri.getQueryParameter("error"), null, true);
            if (getFragmentManager() != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            return true;
        }
        return false;
    }
}
