/*
 * A page view that shows web content in an EnhancedWebView from its layout, with an ActionLayer on
 * top for download progress. On attach to a window it takes its page from its tag, either a
 * PageEntity or a FileEntity's first page, and gives it to a WebPagePresenterImpl. The first
 * setUserVisible(true) attaches the presenter, which then calls back into load, loadWebDoc,
 * onShow, onHide and onPageScrolled. A chrome client lays full-screen custom views over the page
 * and removes them again. Detaching from the window detaches the presenter, and release tears the
 * WebView down.
 */
package com.belrazo.binder.ui.page.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.belrazo.binder.entity.FileEntity;
import com.belrazo.binder.entity.PageEntity;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 网页页面的显示，纯web显示的内容；
 */
public class WebPageView extends BasePageView implements WebPageUi {
    private static final String TAG = WebPageView.class.getSimpleName();

    /**
     * Set when the presenter is attached and cleared in release, so setUserVisible attaches the
     * presenter once per load cycle.
     */
    private boolean loaded;
    private PageEntity page;
    private WebPagePresenter presenter;

    private ActionLayer actionLayer;
    private EnhancedWebView webView;
    /**
     * Holds at most one custom view at a time, tracked by the view and the callback fields.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        private View customView;

        private CustomViewCallback customViewCallback;

        @Override
        public final void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView...");
            super.onShowCustomView(view, callback);

            // If a custom view is already showing, the new one is declined at once by reporting it
            // hidden through its own callback.
            if (customViewCallback != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            // The custom view is added to this page view at full size, so it covers the web
            // content.
            addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            customViewCallback = callback;

            if (pageControl != null) {
                PageControl control = pageControl;
            }
        }

        @Nullable
        @Override
        public final Bitmap getDefaultVideoPoster() {
            Log.i(TAG,"=======create a default bitmap, when get the default resource null on 8.0+=======");
            // Hands the WebView a blank 50 by 50 ARGB bitmap as the video poster.
            int dimension = 50;
            return Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
        }

        @Override
        public final void onHideCustomView() {
            Log.d(TAG, "onHideCustomView...");
            super.onHideCustomView();

            // Removal happens only if a custom view is showing. The stored callback is then
            // notified and cleared, so the next onShowCustomView is accepted.
            if (customView != null) {
                removeView(customView);
                customView = null;

                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }

            if (pageControl != null) {
                PageControl control = pageControl;
            }
        }
    };

    public WebPageView(Context context) {
        super(context);

        // The webview and indicator ids must already be in this view's hierarchy once
        // super(context) returns.
        webView = (EnhancedWebView) super.findViewById(R.id.webview);

        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (pageControl != null) {
                    // The file name is guessed from the URL, Content-Disposition and MIME type,
                    // and only when a page control is present.
                    String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    Log.i(TAG, "onDownloadStart: suggestedFilename={}", suggestedFilename);
                    PageControl control = pageControl;
                }
            }
        });

        actionLayer = (ActionLayer) super.findViewById(R.id.indicator);
        // The presenter is created here but gets no view until setUserVisible(true).
        presenter = new WebPagePresenterImpl();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The tag is read on every attach. A tag of any other type leaves page unchanged, which is
        // null at first.
        Object tag = super.getTag();
        if (tag instanceof PageEntity) {
            page = (PageEntity) tag;
        } else if (tag instanceof FileEntity) {
            FileEntity fileEntity = (FileEntity) tag;
            page = fileEntity.getFirstPage();
        }
        if (page != null) {
            // Each attach calls setPage again, which opens the page through a fresh controller.
            presenter.setPage(page);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event is fed to this view's own touch handling, but false is always returned, so it
        // still reaches the children such as the web view.
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        presenter.detach();
    }


    @Override
    protected final int getLayoutResId() {
        return R.layout.layout_web_page;
    }


    @Override
    public final void load(String path, boolean isvector) {
        webView.setRemoteContent(true);

        // is it raw content | url
        if (isvector && !TextUtils.isEmpty(path)) {

            // 以 http:// | https:// | intent 协议打头，则不适用默认的
            String url = path.trim();
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")
                    && !url.startsWith("intent")) {
                url = "http://" + url;
            }

            if (webView != null) {
                webView.loadUrl(url);
            }
            return;
        }


        // is it file path 型态的，读出内容来；
        try {
            // Reached when the remote flag is false or the path is empty. The file is read as
            // UTF-8, and an empty file loads nothing.
            File file = new File(path);
            String rawHtml = FileUtils.readFileToString(file, "utf-8");
            if (rawHtml.length() > 0) {
                // full html
                if (rawHtml.startsWith("<")) {
                    // Text starting with "<" is taken as full HTML. Each backslash-quote pair
                    // becomes a plain quote and newline characters are removed.
                    rawHtml = rawHtml.replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                } else {
                    // Other text is taken as wrapped in one character at each end and stripped.
                    // For example, "<p>a\"b\"</p>" wrapped in quotes becomes <p>a"b"</p>.
                    rawHtml = rawHtml.substring(1, rawHtml.length() - 1).replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                }
                Log.d(TAG, "raw html: " + rawHtml);
                if (webView != null) {
                    // With a null base URL, relative links in the HTML have no base to resolve
                    // against.
                    webView.loadDataWithBaseURL(null, rawHtml, "text/html", "utf-8", null);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void loadWebDoc(String webFile) {
        // Local documents clear the remote-content flag, unlike load, which always sets it.
        webView.setRemoteContent(false);
        if(!TextUtils.isEmpty(webFile)){
            try {
                // The whole file is read through its file URI before anything is loaded.
                String html = IOUtils.toString(new File(webFile).toURI()); /* 重新读取html内容  */
                if(webView != null) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    //5.0需要设置WebView加载Http和Https混合内容
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From API 21 the WebView blocks mixed http and https content by default.
                        // Compatibility mode lets some of it load.
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            } catch (IOException e) {
                Log.e(TAG,"Error when loadWebDoc.",e);
            }

        }
    }

    @Override
    public final void onShow() {
        actionLayer.show();
    }

    @Override
    public final void onHide() {
        actionLayer.hide();
    }

    @Override
    public final void onPageScrolled(int downloaded, int total) {
        // The presenter reuses this callback for download progress, so the arguments are
        // downloaded and total byte counts.
        actionLayer.setProgress(downloaded, total);
    }

    @Override
    public final void onTextUpdated(String rawText) {
    }

    @Override
    public final void release() {
        super.release();
        // Clearing loaded lets a later setUserVisible(true) attach the presenter again.
        loaded = false;
        if (webView != null) {
            ViewParent parent = webView.getParent();
            // The WebView is taken out of its parent and stopped before destroy. Any Throwable
            // from destroy is only printed.
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            try {
                webView.destroy();

            }catch (Throwable ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void setUserVisible(boolean visible) {
        super.setUserVisible(visible);

        // The non-short-circuit & evaluates both sides. The result is true only if the view is
        // requested visible and not yet loaded. For example, a first true attaches the presenter,
        // a second true is skipped, and false does nothing.
        visible = visible & !loaded;
        if (visible) {
            if (presenter != null) {
                loaded = true;
                presenter.attachView(this);
            }
        }
    }
}
