/*
 * Shows a binder page whose content is a web address or an HTML document, inside a WebView hosted
 * in the page's image layer. createChildViews puts a WebContainer in place of the usual image
 * layer, and loadBackgroundImage picks how to fill its WebView from the page type. A URL page
 * loads the address directly. A web page whose local file ends in .eml or .html loads a resolved
 * content URI after copying the session cookie into the WebView cookie store. Any other web page
 * reads a local HTML file and loads its text as data. resetView releases the web view when the
 * page is reset.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.widget.HtmlWebView;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public class WebPageView extends BasePageView {
    private static final String TAG = WebPageView.class.getSimpleName();

    public WebPageView(Context context, boolean scaleLocked) {
        super(context, scaleLocked);
        //disable double tap event.
        doubleTapEnabled2 = false;
    }

    @Override
    public void resetView() {
        if (pageImageView != null) {
            HtmlWebView webview = (HtmlWebView) pageImageView.getWebView();
            if (webview != null) {
                webview.release();
            }
        }
    }

    /**
     * Image layer whose only child is an HtmlWebView filling the container, configured with the
     * outer page's scale lock.
     */
    private class WebContainer extends ImageLayerView {

        public WebContainer(Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);

            webView = new HtmlWebView(context);
            webView.configure(WebPageView.this.scaleLocked);
            webView.setLayoutParams(lp);

            this.addView(webView);
        }

        public HtmlWebView getCustomWebView() {
            return super.webView;
        }

        /**
         * Returns the HtmlWebView created in init, so base class code that asks for the web view
         * gets this one.
         */
        @Override
        public WebView getWebView() {
            return getCustomWebView();
        }
    }

    @Override
    protected void createChildViews(Context context) {
        pageImageView = new WebContainer(context);
        svgView = new PageLayerView(context);
    }

    @Override
    protected void initGestures(Context context) {
        super.initGestures(context);
        // Sets the web-link icon as the overlay's tip image, which needs the overlay created by
        // the base class setup.
        overlayView.setTipImageResource(R.drawable.pages_thumb_icon_weblink);
    }

    @Override
    protected void layoutChildViews(int left, int top, int right, int bottom) {
        super.layoutChildViews(left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Every event is fed to the gesture detector, and its result is only logged; the
        // interception decision is left to the base class.
        if (gestureDetector.onTouchEvent(ev)) {
            Logger.debug(TAG, "onInterceptTouchEvent gesture is detected");
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void loadBackgroundImage(boolean hasAnimation) {
        BinderTypes.PageType pageType = pageModel.getPageType();
        //load html file if it is URL page or html page.
        if (pageType == BinderTypes.PageType.PAGE_TYPE_URL) {
            String originalUrl = pageModel.getLocalVector();
            loadUrlOrHtml(originalUrl, true);
        } else if (pageType == BinderTypes.PageType.PAGE_TYPE_WEB) {
            final String path = pageModel.getLocalVector();
            // Only .eml and .html files go through the cookie path; any other path, including
            // null, falls through to loading a local HTML file.
            if ((path != null) && (path.endsWith(".eml")||path.endsWith(".html"))) {
                // Add cookies
                URI fileUri = pageModel.resolveContentUri();
                loadUrlWithCookies(fileUri);
            } else {
                String htmlPath = pageModel.loadVectorUrl();
                loadWebDocument(htmlPath);
            }
        }
    }

    /**
     * Load the URL with Cookies.
     *
     * @param fileUri The file uri.
     */
    private void loadUrlWithCookies(URI fileUri) {
        if (fileUri != null) {
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Session cookies are cleared before the client session's cookie is copied in.
            cookieManager.removeSessionCookie();

            ApplicationDelegate appDelegate = ApplicationDelegate.getInstance();
            String cookie = appDelegate.getClient().getSession().getCookie();
            // The session cookie string is split on semicolons and each piece is stored for the
            // URI host, so "a=1; b=2" becomes "a=1" and " b=2".
            String[] cookies = cookie.split(";");
            for (int i = 0; i < cookies.length; i++) {
                cookieManager.setCookie(fileUri.getHost(), cookies[i]);
            }

            // The sync pushes the stored cookies to the WebView before loadUrl issues its request.
            CookieSyncManager.getInstance().sync();

            pageImageView.getWebView().getSettings().setLoadsImagesAutomatically(true);
            pageImageView.getWebView().loadUrl(fileUri.toString());
        }
    }

    /**
     * Load the web document in the web view.
     *
     * @param localfile The local html file path.
     */
    private void loadWebDocument(String localfile) {
        if (!TextUtils.isEmpty(localfile)) {
            loadHtmlFile(localfile);
        }
    }

    /**
     * Load an html from the specified file.
     *
     * @param htmlPath The html file path.
     */
    private void loadHtmlFile(String htmlPath) {
        if (htmlPath != null) {
            try {
                // The whole file is read into memory and passed as inline data, so nothing is
                // loaded when reading fails, and the error is only logged.
                String html = org.apache.commons.io.IOUtils.toString(new File(htmlPath).toURI());
                pageImageView.getWebView().getSettings().setLoadsImagesAutomatically(true);
                pageImageView.getWebView().loadData(html, "text/html; charset=UTF-8", null);
            } catch (IOException e) {
                Logger.error(TAG, "Error when loadWebDoc.", e);
            }
        }
    }

    //load page url if isUrl; load html page if !isUrl.
    private void loadUrlOrHtml(String url, boolean isUrl) {

        //Load from url
        if (isUrl && !TextUtils.isEmpty(url)) {
            url = url.trim();
            if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
                url = "http://" + url;
            }
            pageImageView.getWebView().loadUrl(url);
        } else if (url != null) {
            //Load from local file which has been downloaded
            try {
                // Reached when isUrl is false or the URL is empty but not null.
                final File file = new File(url);
                String webData = org.apache.commons.io.FileUtils.readFileToString(file, "utf-8");
                if (webData.length() > 0) {
                    // Text starting with '<' is taken as raw HTML; any other text is taken as a
                    // quoted string, and its first and last characters are dropped, so
                    // "\"<p>hi</p>\"" becomes <p>hi</p>.
                    if (webData.startsWith("<")) {
                        // Escaped quotes are turned back into plain quotes and newline characters
                        // are removed before the markup is loaded.
                        webData = webData.replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    } else {
                        webData = webData.substring(1, webData.length() - 1).replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    }
                    Logger.debug(TAG, "raw html: " + webData);
                    WebView view = pageImageView.getWebView();
                    // An empty file loads nothing, which leaves the web view as it was.
                    view.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Releasing this page only clears the current page through the base class.
     */
    @Override
    protected void releasePage() {
        super.clearCurrentPage();
    }
}
