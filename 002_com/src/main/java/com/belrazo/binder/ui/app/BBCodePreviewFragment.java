/*
 * Shows a preview in a WebView using the fragment's arguments. If the "bbcode" string is non-empty
 * it is loaded as HTML markup; otherwise the "img_url" string is loaded as a URL; if both are
 * empty the WebView stays blank. The action bar gets a Close button on the right, and a click on
 * the btn_right_text view tears the adaptive UI down through UIDevice.
 */
package com.belrazo.binder.ui.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

public class BBCodePreviewFragment extends MXFragment implements SimpleBarConfigurationFactory, View.OnClickListener {

    private WebView webView;

    public BBCodePreviewFragment() {
    }

    /**
     * Returns null when no arguments bundle was set, so a missing bundle is handled the same way
     * as a missing key.
     */
    private String getBbcode() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("bbcode");
    }

    private String getImgUrl() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("img_url");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_bbcode_preview, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.webView);
        // Both zoom support and the built-in zoom controls are switched on for whatever content
        // gets loaded.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        String bbcode = getBbcode();
        // The markup takes precedence. The image URL is read only when the markup is null or
        // empty.
        if (!TextUtils.isEmpty(bbcode)) {
            webView.loadData(bbcode, "text/html", "utf-8");
        } else {
            String imgUrl = getImgUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                webView.loadUrl(imgUrl);
            }
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean updateMenu) {

        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // close this view.
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }
}
