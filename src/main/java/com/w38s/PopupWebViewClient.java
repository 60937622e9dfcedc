/*
 * Drives the WebView inside HomeActivity's popup dialog. The progress bar shows while a page
 * loads, and the view is revealed once the page finishes. Any navigation from the page closes the
 * dialog and is passed to the session's openUrl, so the popup itself shows only its first page.
 */
package com.w38s;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * The page of a popup web dialog: the progress bar shows while it loads, and a link tapped on
 * it closes the dialog and opens through the session's link routing.
 */
class PopupWebViewClient extends WebViewClient {
    private final HomeActivity home;
    private final AlertDialog dialog;
    private final ProgressBar progressBar;
    private final WebView webView;

    PopupWebViewClient(HomeActivity home, AlertDialog dialog, ProgressBar progressBar, WebView webView) {
        this.home = home;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
        // Revealed only after a page finishes, so the dialog does not show an empty view during
        // the first load.
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame failure hides the bar; a failed image or script leaves it until
        // onPageFinished.
        if (request.isForMainFrame()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload forwards to the string form, so old and new API levels route
        // links the same way.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the link, which opens through the session
        // after the dialog closes.
        dialog.dismiss();
        home.prefs.openUrl(url);
        return true;
    }
}
