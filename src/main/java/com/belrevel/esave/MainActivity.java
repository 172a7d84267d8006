/*
 * Displays web pages inside the app. Each intent that creates or reopens the activity may name a
 * page in its "url" extra, and the WebView then loads it. Creating the activity also configures
 * beacon scanning.
 */
package com.belrevel.esave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = (WebView) findViewById(R.id.webview);
        // Pages and their redirects open here, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Starts beacon scanning when the app is opened before any reboot.
        StartMyActivityAtBootReceiver.config(getApplicationContext());
        showUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent rather than the one the activity was
        // created with.
        setIntent(intent);
        showUrl(intent);
    }

    // The notification opens this activity with the page's address in "url".
    private void showUrl(Intent intent) {
        String url = intent.getStringExtra("url");
        // An intent without "url", such as a plain launch, leaves the current page in place.
        if (url != null)
            webView.loadUrl(url);
    }
}
