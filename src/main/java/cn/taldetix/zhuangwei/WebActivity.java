/*
 * Hosts a WebView on a fixed site, loading the path given by the "url" extra and showing "title"
 * in the header. A progress bar appears when a page starts and hides when it finishes or reports
 * 100, and both the header back button and the system back key step back through web history
 * before closing the activity.
 */
package cn.taldetix.zhuangwei;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 内嵌 H5 承载页。
 *
 * 加载站点地址 + 指定路径（Intent 的 "url"），标题取 "title"。
 */
public class WebActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_web);

        String path = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // Without a url extra a default home path is used; any path must begin with a slash
        // because it is appended straight to the base address.
        if (path == null) path = "/app/open?token=&channel=home";
        ((TextView) findViewById(R.id.tvWebTitle)).setText(title == null ? "装维工作平台" : title);

        progress = findViewById(R.id.webProgress);
        webView = findViewById(R.id.webView);
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            if (webView.canGoBack()) webView.goBack(); else finish();
        });

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The suffix lets pages served here tell the app's WebView apart from an ordinary browser.
        ws.setUserAgentString(ws.getUserAgentString() + " ZhuangweiApp/4.0");

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String url, Bitmap f) {
                progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView v, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                progress.setProgress(p);
                // Also hides the bar on reaching 100, independent of onPageFinished.
                if (p >= 100) progress.setVisibility(View.GONE);
            }
        });

        webView.loadUrl("https://app-portal.example" + path);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }
}
