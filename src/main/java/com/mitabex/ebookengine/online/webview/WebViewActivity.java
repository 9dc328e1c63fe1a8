/*
 * Shows one web page in its own screen. show puts a layout resource id and a URL into the Intent
 * that starts this activity. onCreate inflates that layout, finds its web view by the resource
 * manager's id, enables JavaScript and loads the URL.
 */
package com.mitabex.ebookengine.online.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitabex.ebookengine.EbrActivity;
import com.mitabex.ebookengine.TheApp;

/**
 * Shows one web page in the layout's web view (TheApp.RM().get_id_webview()).
 */
public class WebViewActivity extends EbrActivity {
    private static final String EXTRA_LAYOUT = "layout";
    private static final String EXTRA_URL = "url";

    /**
     * The layout passed in must contain a view with the id TheApp.RM().get_id_webview(); otherwise
     * findViewById returns null and onCreate fails.
     */
    public static void show(Activity activity, int layout, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(EXTRA_LAYOUT, layout);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the layout id defaults to 0.
        setContentView(getIntent().getIntExtra(EXTRA_LAYOUT, 0));

        WebView webView = (WebView) findViewById(TheApp.RM().get_id_webview());
        // A plain WebViewClient makes followed links load in this view instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
