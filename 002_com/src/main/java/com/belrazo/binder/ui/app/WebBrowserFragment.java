/*
 * In-app browser screen. show checks the URL and opens this fragment through the adaptive UI
 * helper, with the URL in its arguments. onViewCreated finds the views, tints them from org
 * branding, configures the WebView and loads that URL. The WebViewClient keeps every link
 * navigation inside the same WebView, and the chrome client drives the progress bar. onClick
 * handles the back, forward and open-elsewhere buttons, plus the btn_right_image (reload) and
 * btn_left_text (close) IDs, and onDestroy releases the WebView.
 */
package com.belrazo.binder.ui.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.util.Log;

public class WebBrowserFragment extends MXFragment implements
        View.OnClickListener, SimpleBarConfigurationFactory {
    /**
     * Argument key for the URL to load; show writes it and onViewCreated reads it.
     */
    public static final String ARG_WEB_URL = "web_url";

    private static final String TAG4 = WebBrowserFragment.class.getSimpleName();
    private ProgressBar progressBar;
    private WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton otherBrowserButton;
    private View bottomBar;
    /**
     * Captured only when the bar configuration is applied, so it stays null until then and
     * onResume must check it.
     */
    private ActionBarView actionBar;

    /**
     * A null or empty URL is logged and nothing is shown; otherwise the fragment opens over the
     * stack activity with the URL and extra_update_locale set to false.
     */
    public static void show(String url) {
        Bundle args = new Bundle();
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG4, "Web Url is empty!");
            return;
        }
        args.putString(WebBrowserFragment.ARG_WEB_URL, url);
        args.putBoolean("extra_update_locale", false);
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(),
                Navigator.getActivity(Navigator.STACK_ACTIVITY),
                WebBrowserFragment.class.getName(), args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_browser, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webview);
        backButton = (ImageButton) view.findViewById(R.id.btnBack);
        forwardButton = (ImageButton) view.findViewById(R.id.btnForward);
        otherBrowserButton = (ImageButton) view.findViewById(R.id.btnOtherBrowser);
        bottomBar = view.findViewById(R.id.bottom_bar);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        otherBrowserButton.setOnClickListener(this);

        // With nav customization on, the buttons take the nav foreground filter, otherwise the
        // general branding filter; the bottom bar background uses the nav background color in both
        // cases.
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            backButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            forwardButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            otherBrowserButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
        } else {
            backButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            forwardButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            otherBrowserButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        }

        bottomBar.setBackgroundColor(OrgBranding.getInstance().getNavBgColor());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Only set on KitKat and newer; older releases keep the default cache mode. This mode uses
        // cached resources only while they are valid and otherwise goes to the network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // shouldOverrideUrlLoading loads every requested URL in this WebView and returns true, so
        // tapped links stay in the app instead of going to another browser; the other overrides
        // only call super.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG4, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is made INVISIBLE, which keeps its layout space; any other value,
                // for example 40, sets progress to 40 and shows the bar if hidden.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The URL comes from the Bundle built in show; when it is missing or empty the WebView is
        // left blank.
        String url = getArguments().getString(ARG_WEB_URL, null);
        if (!TextUtils.isEmpty(url)) {
            Log.d(TAG4, "onCreateView, load saveUrl={}", url);
            webView.loadUrl(url);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                // Kept so onResume can show the current URL as the title; the right button shows
                // the refresh image and the left button shows Close text.
                actionBar = actionbar;
                actionBar.showRightButtonAsImage(R.drawable.refresh);
                actionBar.showLeftButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is the WebView's current URL, which can be null before any page has loaded.
        if (actionBar != null)
            actionBar.setTitle(webView.getUrl());
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnBack) {
            // Back and forward act only when the WebView history allows it; otherwise the click
            // does nothing.
            if (webView.canGoBack()) {
                webView.goBack();
            }

        } else if (i == R.id.btnForward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }

        } else if (i == R.id.btnOtherBrowser) {
            Log.d(TAG4, "onClick: open with other browser loadUrl={}", webView.getUrl());
            // The current URL is handed to any app that handles ACTION_VIEW. EXTRA_APPLICATION_ID
            // carries this package name, which browsers use to reuse one window for links from the
            // same app.
            Uri uri = Uri.parse(webView.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                android.util.Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
            }
        } else if (i == R.id.btn_right_image) {
            // Reload works by loading the current URL again.
            webView.loadUrl(webView.getUrl());
        } else if (i == R.id.btn_left_text) {
            // Closing removes the adaptive UI from the host activity rather than only popping this
            // fragment.
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy to release its resources while the
        // fragment still holds it.
        webView.destroy();
        super.onDestroy();
    }
}
