/*
 * Hosts a WebView page, with an action layer used as its progress indicator, inside the layout
 * from getLayoutRes. On attach it passes the page in the view tag to a presenter and calls
 * onViewCreate, and on detach it calls onViewDestroy. Content is loaded through one of three entry
 * points: showWebContent for a remote URL or a local HTML file, showWebEmail for a URL loaded
 * after session cookies are reset, or showWebDoc for a local file read as HTML text.
 */
package com.belrazo.binder.ui.page.web;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The view for Web Page
 */
public class WebPageContainer extends PageContainer implements WebPageView {

    private static Logger logger = LoggerFactory.getLogger(WebPageContainer.class);

    private WebView mWebView;
    private ActionLayer mTopLayer;
    private WebPagePresenter mPresenter;
    private BinderPage mPage;

    public WebPageContainer(Context context) {
        super(context);
        init();
    }

    public WebPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // When the tag is null the presenter is not initialized, but onViewCreate still runs.
        mPage = (BinderPage) super.getTag();
        if (mPage != null) {
            mPresenter.initialize(mPage);
        }
        mPresenter.onViewCreate(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Feeds the event to the container's own touch handling but always returns false, so the
        // gesture is never taken from the web view or other children.
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mPresenter.onViewDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    /**
     * Does nothing, so background requests through PageView have no effect on web pages.
     */
    @Override
    public void showBackground(String bg) {
    }

    public void showWebContent(String content, boolean isRemote) {
        if (isRemote && !TextUtils.isEmpty(content)) {
            content = content.trim();
            if (!content.toLowerCase().startsWith("http://") && !content.toLowerCase().
                    startsWith("https://")) {
                content = "http://" + content;
            }

            if (mWebView != null) {
                mWebView.loadUrl(content);
            }
        } else {
            String html = "";
            try {
                File f = new File(content);
                html = FileUtils.readFileToString(f, "utf-8");
                if (html.length() > 0) {
                    // Text starting with '<' is used as HTML directly. Anything else has one
                    // character cut from each end, as for a quoted string. In both cases
                    // backslash-escaped quotes are unescaped and all newlines removed.
                    if (html.startsWith("<")) {
                        html = html.replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    } else {
                        html = html.substring(1, html.length() - 1)
                                .replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    }
                    logger.debug("raw html: " + html);
                    if (mWebView != null) {
                        // With a null base URL, WebView loads this HTML at about:blank.
                        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }



        }
    }

    public void showWebEmail(String content) {
        if (!TextUtils.isEmpty(content)) {
            Uri uri = Uri.parse(content);
            // Cookies are accepted and session cookies are cleared on every call before loading,
            // so each load starts without earlier session state.
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            String cookieString = null;
            if (null != cookieString) {
                String[] sCookStrs = cookieString.split(";");
                for (int i = 0; i < sCookStrs.length; i++) {
                    cookieManager.setCookie(uri.getHost(), sCookStrs[i]);
                }
            }
            CookieSyncManager.getInstance().sync();

            if (mWebView != null) {
                mWebView.getSettings().setLoadsImagesAutomatically(true);
                mWebView.loadUrl(content.toString()); // 加载Web网站
            }
        }
    }

    public void showWebDoc(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                File file = new File(content);
                // Reads the whole file through its file URI; read failures are logged and nothing
                // is loaded.
                String html = IOUtils.toString(file.toURI());
                if (mWebView != null) {
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                    mWebView.loadData(html, "text/html; charset=UTF-8", null);
                }
            } catch (IOException e) {
                logger.error("Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void showProgress() {
        mTopLayer.showProgress();
    }

    @Override
    public void hideProgress() {
        mTopLayer.hideProgress();
    }

    @Override
    public void setProgress(int progress, int max) {
        mTopLayer.setProgress(progress, max);
    }

    protected void init() {
        // findViewById returns null when an id is absent from the inflated layout, which leaves
        // that field null.
        mWebView = (EnhancedWebView)super.findViewById(R.id.webview);
        mTopLayer = (ActionLayer) super.findViewById(R.id.indicator);
        mPresenter = new WebPagePresenterImpl();
    }
}
