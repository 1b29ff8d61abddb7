/*
 * A WebView that configures itself through init, which sets text encoding, zoom, DOM storage and
 * layout options and installs a client that routes links and rewrites each finished page's
 * viewport. Links with http, https or ftp schemes stay in this view, while any other scheme is
 * parsed as an Intent and started as an activity. A scrolled flag is raised by scroll callbacks
 * and cleared when a touch gesture ends, and the installed client is removed again when the view
 * leaves its window. The constructors only pass through to WebView, so none of the link handling
 * applies until init is called.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class EnhancedWebView extends WebView {
    private static final String logTag = EnhancedWebView.class.getSimpleName();

    /**
     * Set on any scroll change and cleared on ACTION_UP, so it marks whether the content has
     * scrolled since the last finger lift.
     */
    private boolean scrolled;

    public EnhancedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EnhancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedWebView(Context context) {
        super(context);
    }

    private void resetScrolled() {
        scrolled = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the client installed by init once the view is detached; a failure here is only
        // logged, never rethrown.
        try {
            super.setWebViewClient(null);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!scrolled) {
            scrolled = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            resetScrolled();
        }

        return super.onTouchEvent(event);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void init(final boolean enablejavascript) {
        final WebSettings settings = getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(enablejavascript);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists from API 11, so from there pinch zoom stays on while the
        // on-screen zoom buttons are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        // TEXT_AUTOSIZING is available from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    boolean bHttpUrl = (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:"));
                    if (bHttpUrl) {
                        view.loadUrl(url);
                        return true;
                    } else { // other schemes are parsed as intent URIs and handed to an activity
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // Adding BROWSABLE and clearing component and selector means the
                            // target activity is resolved from the intent's action and data, not
                            // from a component named in the URI.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            getContext().startActivity(intent);
                        } catch (URISyntaxException e) {
                            Log.e(logTag, "URISyntaxException: " + e.getLocalizedMessage());
                            // Returning false lets the WebView try to load the URL itself.
                            return false;
                        } catch (ActivityNotFoundException e) {
                            Log.e(logTag, "ActivityNotFoundException: " + e.getLocalizedMessage());
                            return false;
                        }
                        return true;
                    }
                } else {
                    // A null or empty URL falls back to the default WebViewClient behaviour.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(logTag, "onPageStarted url=" + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(logTag, "onLoadResource url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // JavaScript is switched on before the javascript: URL so the snippet can run even
                // when init was given false, and set back to the init value afterwards.
                view.getSettings().setJavaScriptEnabled(true);

                // The snippet sets an existing viewport meta tag to width=device-width, or appends
                // such a tag to head when the page has none.
                view.loadUrl("javascript:" +
                        "var viewport=document.querySelector(\"meta[name=viewport]\");" +
                        "viewport?viewport.setAttribute(\"content\",\"width=device-width\")" +
                        ":document.getElementsByTagName(\"head\")[0].insertAdjacentHTML(\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');"
                );

                super.onPageFinished(view, url);
                view.getSettings().setJavaScriptEnabled(enablejavascript);
                Log.d(logTag, "onPageFinished url=" + url);
            }
        });
    }
}
