/*
 * Opens the server's "contact-us" page in a WebView built in code, using the same loading path as
 * the other server page screens.
 */
package com.w38s;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import utils.LockScreenHelper;

/** The contact page of the server, under its title. */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_contact_us);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Setting a plain WebViewClient keeps link navigation inside this view.
        webView.setWebViewClient(new WebViewClient());
        prefs.loadWebView(this, webView, "contact-us", new LockScreenHelper(this));
    }
}
