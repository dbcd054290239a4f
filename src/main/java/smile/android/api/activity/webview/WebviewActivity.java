/*
 * Shows a web page inside the app: the extra "url" (with "title"), the privacy policy with
 * "policy", or the online connection page with "onlineconnection". Links stay in the view. The
 * result is RESULT_OK once a page was loaded, so that a service connected through the page
 * (ServicesContact) is saved; back goes back in the page history first.
 */
package smile.android.api.activity.webview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import smile.android.api.R;

public class WebviewActivity extends AppCompatActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (getIntent().getBooleanExtra("policy", false)) {
            url = getString(R.string.url_privacy);
        } else if (getIntent().getBooleanExtra("onlineconnection", false)) {
            url = getString(R.string.url_online_connection);
        }
        setTitle(title != null ? title : getString(R.string.app_name));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setResult(RESULT_OK);
            }
        });
        setContentView(webView);
        setResult(RESULT_CANCELED);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
