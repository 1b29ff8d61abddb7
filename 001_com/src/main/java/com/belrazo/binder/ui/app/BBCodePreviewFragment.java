/*
 * Shows a preview in a zoomable WebView, filled from the fragment's arguments. HTML under "bbcode"
 * takes priority, and the "img_url" address is loaded only when that HTML is absent or empty. The
 * action bar gets a right-hand Close button, and a click on a view whose id is btn_right_text
 * tears down the adaptive UI for the hosting activity.
 */
package com.belrazo.binder.ui.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

public class BBCodePreviewFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory {

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is stored in the inherited mRootView as well as returned, so both
        // refer to the same view.
        mRootView = inflater.inflate(R.layout.fragment_bbcode_preview, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Non-empty bbcode wins even when img_url is also set, so arguments holding both
        // "<b>x</b>" and an image address render the bold HTML. If both are missing or empty, the
        // WebView stays blank.
        String content = getBbCode();
        if (!TextUtils.isEmpty(content)) {
            // The content is treated as an HTML document in UTF-8, with no base URL given.
            webView.loadData(content, "text/html", "utf-8");
        } else {
            String imgUrl = getImgUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                webView.loadUrl(imgUrl);
            }
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    /**
     * Both getters return null when the fragment has no arguments Bundle, and TextUtils.isEmpty
     * treats that null the same as an empty string.
     */
    private String getBbCode() {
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
}
