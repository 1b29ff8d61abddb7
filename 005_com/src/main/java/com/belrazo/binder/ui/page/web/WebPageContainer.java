/*
 * Shows one binder page in an Android WebView and passes progress, downloads and full-screen video
 * on to the surrounding page control. Attaching to a window reads the page from the view tag and
 * initializes the presenter. The first time the page becomes visible, the presenter is given this
 * view and calls back into showWebContent, showWebEmail or showWebDoc, each of which loads the
 * content its own way. Detaching tells the presenter to stop and drop this view, and onDestroy
 * tears the WebView down.
 */
package com.belrazo.binder.ui.page.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.core.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class WebPageContainer extends PageContainer implements WebPageView {
    private static final String logTag = WebPageContainer.class.getSimpleName();

    private EnhancedWebView webView;
    private ActionLayer actionLayer;
    private WebPagePresenter presenter;
    private BinderPage binderPage;

    /**
     * Set when the page first becomes visible so the presenter loads content once; onDestroy
     * clears it again.
     */
    private boolean contentLoaded = false;

    public WebPageContainer(@NonNull Context context) {
        super(context);
        // Every constructor ends in init(), so the WebView is set up whichever constructor creates
        // the container.
        init();
    }

    public WebPageContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebPageContainer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    @CallSuper
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag may hold a page or a whole file; for a file only its first page is shown. Any
        // other tag leaves binderPage as it was.
        Object tag = super.getTag();
        if (tag instanceof BinderPage)
            binderPage = (BinderPage) tag;
        else if (tag instanceof BinderFile) {
            binderPage = ((BinderFile) tag).getFirstPage();
        }
        if (null != binderPage) {
            // initialize() only subscribes to page updates; content is loaded later, once
            // setUserVisibleHint hands the presenter this view.
            presenter.initialize(binderPage);
        }
        if (mPageControl != null)
            mPageControl.showActionPanel();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Feeds each touch to this container's own touch handling while returning false, so the
        // gesture is never intercepted and still reaches the WebView.
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    @CallSuper
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The presenter ends its subscription and drops its reference to this view, so download
        // callbacks that arrive later find no view and do nothing.
        presenter.onViewDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    @Override
    public void showWebContent(String content, boolean url) {
        if (webView != null)
            webView.init(true);

        if (url && !TextUtils.isEmpty(content)) {
            content = content.trim();
            if (!content.toLowerCase().startsWith("http://")
                    && !content.toLowerCase().startsWith("https://")
                    && !content.startsWith("intent"))
                content = "http://" + content;
            if (webView != null)
                webView.loadUrl(content);
        } else {
            // Otherwise content is the path of a UTF-8 file holding HTML; an empty file loads
            // nothing, and a read failure is only printed.
            try {
                String htmlContent = FileUtilsCompat.readFileToString(new File(content), "utf-8");
                if (htmlContent.length() > 0) {
                    // Text that starts with < only has each backslash-quote pair turned back into
                    // a quote and its newlines removed. Any other text first loses its first and
                    // last character, so <p>hi</p> wrapped in quotes becomes <p>hi</p>.
                    if (htmlContent.startsWith("<"))
                        htmlContent = htmlContent.replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    else
                        htmlContent = htmlContent.substring(1, htmlContent.length() - 1).replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    Log.d(logTag, "raw html: " + htmlContent);
                    WebView wView = (WebView) webView;
                    if (null != wView)
                        wView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showWebEmail(String content) {
        webView.init(false);
        if (!TextUtils.isEmpty(content)) {
            Uri uri = Uri.parse(content);
            CookieManager cookieManager = CookieManager.getInstance();
            // API 21 and later need third-party cookies enabled on this WebView; earlier versions
            // only take the global accept flag.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            } else {
                cookieManager.setAcceptCookie(true);
            }
            // The current user's id and token are each stored as a cookie scoped to the URL's host
            // with path /. Each is written only when both its value and the host are non-empty.
            String baseDomain = uri.getHost();
            Log.d(logTag, "showWebEmail: base domain -> {}", baseDomain);
            String cUser = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
            if(!TextUtils.isEmpty(cUser) && !TextUtils.isEmpty(baseDomain)) {
                StringBuffer cooperKey = new StringBuffer();
                cooperKey.append("c_user=");
                cooperKey.append(cUser);
                cooperKey.append("; Domain=");
                cooperKey.append(baseDomain);
                cooperKey.append("; Path=/");
                cookieManager.setCookie(baseDomain, cooperKey.toString());
            }
            String token = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserToken() ;
            if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(baseDomain)) {
                StringBuffer tokenKey = new StringBuffer();
                tokenKey.append("token=");
                tokenKey.append(token);
                tokenKey.append("; Domain=");
                tokenKey.append(baseDomain);
                tokenKey.append("; Path=/");
                cookieManager.setCookie(baseDomain, tokenKey.toString());
            }
            // The cookies are persisted before loadUrl so the first request for the page can carry
            // them. API 21 and later flush the manager; older versions sync through
            // CookieSyncManager.
            if(Build.VERSION.SDK_INT >= 21){
                cookieManager.flush();
            } else{
                CookieSyncManager.createInstance(getContext());
                CookieSyncManager.getInstance().sync();
            }
            WebView wView = (WebView) webView;
            if (null != wView) {
                wView.getSettings().setLoadsImagesAutomatically(true);
                // If API level is 21 and above, allow http from https.
                if (Build.VERSION.SDK_INT >= 21)
                    wView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                wView.loadUrl(content);
            }
        }
    }

    @Override
    public void showWebDoc(String path) {
        webView.init(false);
        if (!TextUtils.isEmpty(path)) {
            try {
                File file = new File(path);
                // The whole file is read into memory as UTF-8 and loaded as HTML data rather than
                // through a file URL.
                String htmlContent = IOUtilsCompat.toString(file.toURI(), StandardCharsets.UTF_8);
                WebView wView = (WebView) webView;
                if (null != wView) {
                    wView.getSettings().setLoadsImagesAutomatically(true);
                    // If API level is 21 and above, allow http from https.
                    if (Build.VERSION.SDK_INT >= 21)
                        wView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    wView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                }
                // Only web-type pages get this client: each link the user follows is turned into
                // an intent and handed to another app instead of loading here.
                if (binderPage.getType() == Constants.BinderPageType.PAGE_TYPE_WEB) {
                    ((WebView) webView).setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Intent intent;
                            try {
                                // Parses the link as an intent URI; a link that fails to parse
                                // returns false, so the WebView loads it itself.
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                            } catch (URISyntaxException e) {
                                Log.e(logTag, "URISyntaxException: " + e.getLocalizedMessage());
                                return false;

                            }
                            // Adding the browsable category and clearing the explicit component
                            // and selector limits the launch to apps that accept browsable
                            // intents, rather than whatever component the link names.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= 15)
                                intent.setSelector(null);
                            try {
                                getContext().startActivity(intent);
                                // true tells the WebView the link was handled; when no app can
                                // take it, false lets the WebView load it.
                                return true;
                            } catch (ActivityNotFoundException e) {
                                Log.e(logTag, "ActivityNotFoundException: " + e.getLocalizedMessage());
                                return false;
                            }
                        }
                    });
                }
            } catch (IOException e) {
                Log.e(logTag, "Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void showProgress() {
        // The progress calls go straight to the action layer found in init().
        actionLayer.showProgress();
    }

    @Override
    public void hideProgress() {
        actionLayer.hideProgress();
    }

    @Override
    public void setProgress(int progress, int maxProgress) {
        actionLayer.setProgress(progress, maxProgress);
    }

    @Override
    public void showBackground(String imagePath) {
    }

    /**
     * Runs from every constructor. The chrome client field is already set by then, because field
     * initializers run after the superclass constructor and before the constructor body. Force
     * dark is turned off on Android 10 and later for this container.
     */
    protected void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }

        // The WebView is kept as an EnhancedWebView and cast back to WebView wherever platform
        // calls are needed.
        webView = super.findViewById(R.id.webview);
        ((WebView) webView).setWebChromeClient(chromeClient);
        ((WebView) webView).setDownloadListener(new DownloadListener() {
            // Downloads are not performed here. The URL, a file name guessed from the URL, content
            // disposition and MIME type, and the request details go to the page control; the
            // request is dropped when no control is set.
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                if (mPageControl != null) {
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    Log.i(logTag, "onDownloadStart: suggestedFilename={}", filename);
                    mPageControl.onDownloadRequested(url, filename, mimetype, contentLength, contentDisposition, userAgent);
                }
            }
        });
        WebSettings settings = ((WebView) webView).getSettings();
        // Every request from this WebView uses the SDK's user agent string.
        String userAgent = SdkFactory.getUserAgent();
        settings.setUserAgentString(userAgent);
        actionLayer = super.findViewById(R.id.indicator);

        presenter = new WebPagePresenterImpl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        contentLoaded = false;

        // The WebView is taken out of its parent before it is stopped and cleared, and destroy()
        // runs last. Any error from destroy() is printed rather than thrown, so onDestroy itself
        // does not fail there.
        if ((webView != null)) {
            ViewParent wParent = ((WebView) webView).getParent();
            if (wParent != null) {
                ((ViewGroup) wParent).removeView((WebView) webView);
            }
            ((WebView) webView).stopLoading();
            ((WebView) webView).getSettings().setJavaScriptEnabled(false);
            ((WebView) webView).clearHistory();
            ((WebView) webView).clearView();
            ((WebView) webView).removeAllViews();
            try {
                ((WebView) webView).destroy();
            } catch (Throwable iex) {
                iex.printStackTrace();
            }
        }
    }

    /**
     * Captures the whole page as a bitmap. Measuring with UNSPECIFIED on both axes lets the
     * WebView report its full content size, and it is then laid out and drawn at that size, which
     * it keeps afterwards. Any exception is logged and null is returned.
     */
    public Bitmap saveAsBitMap() {
        try {
            ((WebView) webView).measure(MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));
            ((WebView) webView).layout(0, 0, ((WebView) webView).getMeasuredWidth(), ((WebView) webView).getMeasuredHeight());
            ((WebView) webView).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            ((WebView) webView).setDrawingCacheEnabled(true);
            ((WebView) webView).buildDrawingCache();
            Bitmap mbmp = Bitmap.createBitmap(((WebView) webView).getMeasuredWidth(),
                    ((WebView) webView).getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mbmp);
            Paint paint = new Paint();
            canvas.drawBitmap(mbmp, 0, ((WebView) webView).getMeasuredHeight(), paint);
            ((WebView) webView).draw(canvas);
            return mbmp;
        } catch (Exception e) {
            Log.e(logTag, "create map error=" + e.getMessage());
        }

        return null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Content loads only on the first visible call; later visibility changes do nothing until
        // onDestroy clears contentLoaded.
        if (isVisibleToUser && contentLoaded == false && presenter != null) {
            contentLoaded = true;
            presenter.onViewCreate(this);
        }
    }

    /**
     * Lets web video go full screen by placing the custom view over the whole container. The
     * action panel is hidden while the view shows and restored when it is hidden, and only one
     * custom view is kept at a time.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Log.d(logTag, "onShowCustomView...");
            super.onShowCustomView(view, callback);
            // A second request while one is already showing is refused at once by telling its
            // callback the view is hidden.
            if (customViewCallback != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            WebPageContainer.this.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            customViewCallback = callback;
            if (mPageControl != null)
                mPageControl.hideActionPanel();
        }

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            Log.i(logTag, "=======create a default bitmap, when get the default resource null on 8.0+=======");
            // Returns a blank 50 by 50 bitmap, so the poster is never null.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            Log.d(logTag, "onHideCustomView...");
            super.onHideCustomView();
            // Removes the custom view and releases its callback once; the action panel comes back
            // even if no custom view was showing.
            if (customView != null) {
                WebPageContainer.this.removeView(customView);
                customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
            if (mPageControl != null)
                mPageControl.showActionPanel();
        }
    };
}
