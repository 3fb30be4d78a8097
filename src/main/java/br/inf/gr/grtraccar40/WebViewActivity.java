/*
 * Loads the server address saved under "url" in APP_PREF into a full-screen WebView.
 */
package br.inf.gr.grtraccar40;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the server's web interface, at the URL saved as "url".
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = findViewById(R.id.webView);
        // JavaScript is switched on so the web interface can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the page opens load inside this view rather than in a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        // An empty string is loaded when no "url" has been saved. DevicesTest checks that the
        // saved server address is the URL loaded.
        webView.loadUrl(getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("url", ""));
    }
}
