/*
 * Shows one article: a WebView made in code is the whole content view and loads the intent's URL
 * extra, with no layout file.
 */
package com.unixsystems.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// The article screen: the page at the address in the intent extra "URL".
public class NewsDetail extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
