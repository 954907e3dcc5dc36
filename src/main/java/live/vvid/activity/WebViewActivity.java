/*
 * Binds a web view from the layout and loads into it the address passed in the "url" extra once
 * the content view is set.
 */
package live.vvid.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import live.vvid.R;

/**
 * Shows the page given in the "url" extra, following its links inside the screen.
 */
public class WebViewActivity extends BaseActivity {
    @BindView(R.id.webview)
    WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Without a client, a tapped link would be handed to an outside browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
