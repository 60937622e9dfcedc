/*
 * Shows the server's terms of service page in a full-screen WebView; prefs.loadWebView loads it
 * under the key "tos", and the plain WebViewClient keeps followed links inside this view.
 */
package com.w38s;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import utils.LockScreenHelper;

/** The terms of service page of the server, under its title. */
public class TosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_tos);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient());
        prefs.loadWebView(this, webView, "tos", new LockScreenHelper(this));
    }
}
