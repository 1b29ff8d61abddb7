/*
 * A WebView that sets itself up for zoomable, JavaScript-enabled pages and keeps every navigation
 * inside itself. It reports finished pages and scroll-ending touches to the app's EventBus.
 * configure must run before loading, since it installs the WebViewClient; release turns off the
 * progress HUD and removes that client. Page loads can drive the shared ProgressHud, shown when a
 * page starts and dismissed when it finishes.
 */
package com.belrazo.binder.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.event.Message;

public class HtmlWebView extends WebView {

    private static final String TAG = HtmlWebView.class.getSimpleName();

    private GestureDetector gestureDetector;
    /**
     * Set by release and cleared by configure; only onPageStarted checks it.
     */
    boolean detached = false;
    private boolean showProgress = false;

    private boolean scrolled;// set once the view scrolls, cleared on touch release

    /**
     * Both events are created once per view, and the same instances are posted each time.
     */
    private Message touchEndEvent = new Message(114);
    private Message pageFinishedEvent = new Message(115);

    public HtmlWebView(Context context) {
        super(context);
    }

    public void release() {
        detached = true;
        showProgress = false;
        super.setWebViewClient(null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @SuppressWarnings("deprecation")
    public void configure(boolean showProgress) {
        // Resets the release state, so a released view can be configured again.
        detached = false;
        this.showProgress = showProgress;
        gestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);
        WebSettings settings = this.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        // Replaces the whole user agent string rather than adding to the default.
        settings.setUserAgentString("Android");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from Honeycomb, and TEXT_AUTOSIZING only from KitKat,
        // hence the version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // Shows the HUD at once, before any page starts; onPageStarted shows it again, which
        // replaces the current one.
        if(this.showProgress) {            
            ProgressHud.showEmpty(this.getContext());            
        }
        
        super.setWebViewClient(new WebViewClient() {            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this view and returns true, so no URL is handed elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (detached) {
                    return;
                }

                // showProgress is read from the field when the callback runs, so after release no
                // further HUD is shown.
                if(showProgress) {                
                    ProgressHud.showEmpty(getContext());
                }
                
                Log.d(TAG, "onPageStarted url=" + url);
            } 
            
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG, "onLoadResource url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Set the viewport meta tag to device width, adding the tag when the page has none
                view.loadUrl("javascript:var "+
                        "viewport=document.querySelector(\"meta[name=viewport]\");"+
                        "viewport?viewport.setAttribute(\"content\",\"width=device-width\")"+
                        ":document.getElementsByTagName(\"head\")[0].insertAdjacentHTML("+
                        "\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');");
                super.onPageFinished(view, url);
                // Checks the field but not detached; dismiss2 also sets the flag that lets
                // ProgressHud unlock orientation.
                if (showProgress) {
                    ProgressHud.dismiss2();
                }
                Log.d(TAG, "onPageFinished url=" + url);
                EventBus.getInstance().post(pageFinishedEvent);
            }
            
        }); 
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Any scroll since the last finger lift marks the gesture as a scroll.
        if(!scrolled) {
            scrolled = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only ACTION_UP is acted on, and the event still goes on to WebView, so scrolling and
        // zoom work as before.
        switch(action) {            
            case MotionEvent.ACTION_UP:
                onTouchRelease();
                break;
        }
        
        return super.onTouchEvent(event);

    }
    
    private void onTouchRelease() {
        // Posts touchEndEvent only when the view scrolled since the previous release, then clears
        // the flag for the next gesture.
        if(scrolled) {
            EventBus.getInstance().post(touchEndEvent);            
        }
        scrolled = false;        
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Consumes taps and double taps, and declines flings and scrolls.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }

        public boolean onSingleTapConfirmed(MotionEvent event) {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    }
}
