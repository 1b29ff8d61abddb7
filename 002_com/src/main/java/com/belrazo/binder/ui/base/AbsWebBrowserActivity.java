/*
 * Hosts a JavaScript-enabled WebView that loads the URL from the "url" extra, keeps link
 * navigation inside the view and routes the back key through the page history. getStartIntent
 * builds the launching intent, and subclasses add setup in initialize.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.common.framework.R;

public abstract class AbsWebBrowserActivity extends MXActivity {

    protected WebView mWebview;

    /**
     * The extra is left out for an empty URL, so onCreate then loads nothing; NEW_TASK allows a
     * start from a non-activity context.
     */
    public static Intent getStartIntent(Context context, String url) {
        Intent i = new Intent(context, Navigator.getActivity(Navigator.WEB_BROWSER_ACTIVITY));
        if (!TextUtils.isEmpty(url))
            i.putExtra("url", url);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        mWebview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebview.setWebViewClient(new WebViewClient() {
            // Loading every link in this same view and returning true keeps navigation from
            // leaving the activity.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                mWebview.loadUrl(url);
            }
        }

        // Called after the WebView is configured and any load has been requested.
        initialize();
    }

    protected abstract void initialize();

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // none.
        if (mWebview.canGoBack())
            mWebview.goBack();
        else
            super.onBackPressed();
    }

}
