/*
 * Shows URL and web pages in a WebWidget hosted by an inner container, and puts a web-link tip
 * image on the overlay. URL pages load their address directly. A web page whose file name ends in
 * .eml or .html loads from its file URI after the session's cookies are copied into the
 * CookieManager. Any other web page has its document path read into a string, which is loaded as
 * HTML data. Pausing is passed to the widget, and releasing only releases the base view.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.board.PageTypes;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.widget.WebWidget;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.a.b.a.e;

public class WebPageView extends PageBaseView {
    private static final String TAG = WebPageView.class.getSimpleName();

    /**
     * Fills the container with a WebWidget that reports to the outer view's webListener.
     * getWebView returns that widget, which the loaders use and pauseContent's cast to WebWidget
     * depends on.
     */
    private class WebContainer extends WebPageBase {
        public WebContainer(Context context) {
            super(context);
        }

        @Override protected void setupView(Context context) {
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            webWidget = new WebWidget(context);
            webWidget.setListener(WebPageView.this.webListener);
            webWidget.setLayoutParams(param);
            addView(webWidget);
        }

        public WebWidget getWebWidget() {
            return super.webWidget;
        }

        @Override public WebView getWebView() {
            return getWebWidget();
        }
    }

    public WebPageView(Context context, boolean isAnnotated) {
        super(context, isAnnotated);
        autoLoad = false;
    }

    @Override public void pauseContent() {
        if (container != null) {
            WebWidget webWidget = (WebWidget) container.getWebView();
            if (webWidget != null) {
                webWidget.pause();
            }
        }
    }

    /**
     * Supplies the container whose web view is a WebWidget, which pauseContent's cast relies on.
     */
    @Override protected void createWebView(Context context) {
        container = new WebContainer(context);
    }

    @Override protected void setupView(Context context) {
        super.setupView(context);

        // Web pages show the web-link icon as the overlay's tip image.
        overlayView.setTipImage(R.drawable.pages_thumb_icon_weblink);
    }

    @Override protected void layoutContent(int left, int top, int right, int bottom) {
        super.layoutContent(left, top, right, bottom);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // The gesture detector sees every intercepted event, but its result is only logged;
        // interception is still decided by the superclass.
        if (gestureDetector.onTouchEvent(motionEvent)) {
            Logger.debug(TAG, "onInterceptTouchEvent gesture is detected");
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override protected void loadPageContent() {
        // Page types other than URL and web load nothing here.
        final PageTypes.PageType pageType = page.getPageType();
        if (pageType == PageTypes.PageType.PAGE_TYPE_URL) {
            loadHtmlSource(page.getUrl(), true);
        } else if (pageType == PageTypes.PageType.PAGE_TYPE_WEB) {
            String fileName = page.getFilePath();
            // .eml and .html files load by URI with session cookies; any other or null file name
            // falls back to the document path.
            if (fileName != null && (fileName.endsWith(".eml") || fileName.endsWith(".html"))) {
                loadUrlWithCookies(page.getFileUri());
            } else {
                loadWebDocument(page.getDocumentPath());
            }
        }
    }

    private void loadUrlWithCookies(URI uri) {
        if (uri== null) {
            return;
        }

        // Session cookies are removed first. Then each ';'-separated part of the session string is
        // set for the URI's host, so 'a=1; b=2' sets 'a=1' and ' b=2', followed by a sync.
        CookieSyncManager.createInstance(getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();

        String cookies = AppContext.getInstance().getSession().getCookies();

        String[] tmpCookies = cookies.split(";");
        for (int i = 0; i < tmpCookies.length; i++) {
            cookieManager.setCookie(uri.getHost(), tmpCookies[i]);
        }

        CookieSyncManager.getInstance().sync();

        container.getWebView().getSettings().setLoadsImagesAutomatically(true);
        container.getWebView().loadUrl(uri.toString());
    }

    private void loadWebDocument(String docPath) {
        // Null or empty paths load nothing.
        if (!TextUtils.isEmpty(docPath)) {
            loadLocalHtml(docPath);
        }
    }

    private void loadLocalHtml(final String fullPath) {
        if (fullPath != null) {
            try {
                final File file = new File(fullPath);
                final String data = e.a(file.toURI());
                container.getWebView().getSettings().setLoadsImagesAutomatically(true);
                // The content is handed over as data with a UTF-8 text/html MIME type rather than
                // as the file's URL.
                container.getWebView().loadData(data, "text/html; charset=UTF-8", null);
            } catch (IOException e) {
                Logger.error(TAG, "Error when loadWebDoc.", e);
            }
        }
    }

    /**
     * Called here only with isURL true, which passes the string to loadUrl. In the file branch,
     * text not starting with '<' loses its first and last characters. In all file text,
     * backslash-quote pairs become plain quotes and newline characters are removed. Empty files
     * load nothing.
     */
    private void loadHtmlSource(final String inputString, final boolean isURL) {
        if (isURL) {
            container.getWebView().loadUrl(inputString);
        } else {
            try {
                File file = new File(inputString);
                String data = org.a.b.a.c.a(file, "utf-8");
                if (data.length() > 0) {
                    String rawData;
                    if (data.startsWith("<")) {
                        rawData = data.replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    } else {
                        rawData = data.substring(1, data.length() - 1).replaceAll("\\\\\"", "\"")
                                .replaceAll("\\n", "");
                    }
                    Logger.debug(TAG, "raw html: " + rawData);
                    container.getWebView()
                            .loadDataWithBaseURL(null, rawData, "text/html", "utf-8", null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override protected void releaseContent() {
        super.releaseView();
    }
}
