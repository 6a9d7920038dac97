/*
 * Subclasses set layoutId before calling super.onCreate, which inflates that layout, finds the web
 * view and hooks the page events. The loading dialog shows when each page starts and closes when
 * it finishes, and then the finished page's cookies are saved. addJavascript and loadUrl work only
 * after onCreate has found the view.
 */
package com.ralrino.sdk.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrino.d.CookieSaver;

/**
 * The SDK's web screens: shows the layout layoutId, whose WebView "web_view" runs the server's
 * pages with JavaScript on, the loading dialog while a page loads, and keeps the page's cookies.
 * As an MPermissionsActivity, a screen asks for the permissions that its pages need.
 */
public class BaseWebActivity extends MPermissionsActivity {
    /**
     * Must be set before onCreate; left at 0, the layout cannot be inflated.
     */
    protected int layoutId;
    protected LoadingDialog progressDialog;
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        progressDialog = LoadingDialog.show(this);
        // Looked up by name rather than by a generated id, so the layout is found in whatever
        // package the app has.
        webView = (WebView) findViewById(getResources().getIdentifier("web_view", "id", getPackageName()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
                // Saving after each finish keeps the cookies of every page the user passes
                // through.
                CookieSaver.saveWebCookie(url);
            }
        });
    }

    public void addJavascript(Object bridge, String name) {
        webView.addJavascriptInterface(bridge, name);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Base of the objects that a screen hands to its pages with addJavascript.
     */
    public static class JsBridge {
    }
}
