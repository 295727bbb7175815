/*
 * Opens a single post link in a full-screen WebView built in code, with JavaScript on. Setting a
 * plain WebViewClient keeps link navigation inside the view instead of handing it to another app.
 * intentStart goes through AppUtils.launchApp, which adds a new-task flag when the caller's
 * context is not an Activity.
 */
package galrelia.android.webview.gm.version.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import galrelia.android.webview.gm.version.utilities.AppUtils;

/**
 * Shows the page of the post link it is given.
 */
public class PostActivity extends AppCompatActivity {
    private static final String EXTRA_LINK = "EXTRA_LINK";

    public static void intentStart(Context context, String link) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra(EXTRA_LINK, link);
        AppUtils.launchApp(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Loads the link passed through EXTRA_LINK by intentStart.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_LINK));
    }
}
