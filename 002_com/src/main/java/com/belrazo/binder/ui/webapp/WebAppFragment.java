package com.belrazo.binder.ui.webapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A web app page under an action bar whose back arrow, when shown, is handed to the
 * ActionBarBackListener.
 */
public class WebAppFragment extends Fragment implements WebAppContract.View {

    public interface ActionBarBackListener {
        void onBackPressed();
    }

    private WebAppPresenter presenter;
    private WebAppContract.ViewData viewData;
    private ActionBarBackListener actionBarBackListener;
    private boolean showActionBarBack;
    private String actionBarBackText = "";

    private View actionBar;
    private TextView backView;
    private TextView titleView;
    private WebView webView;

    @Override
    public void setPresenter(WebAppPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showViewData(WebAppContract.ViewData viewData) {
        this.viewData = viewData;
        if (webView != null) {
            bindViewData();
        }
    }

    public void setActionBarBackListener(ActionBarBackListener listener) {
        actionBarBackListener = listener;
    }

    public void hideActionBarBack() {
        showActionBarBack = false;
        updateActionBarBack();
    }

    public void showActionBarBackWithText(String text) {
        showActionBarBack = true;
        actionBarBackText = text;
        updateActionBarBack();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        backView = new TextView(getContext());
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBarBackListener != null) {
                    actionBarBackListener.onBackPressed();
                }
            }
        });
        titleView = new TextView(getContext());
        bar.addView(backView);
        bar.addView(titleView);
        actionBar = bar;
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        updateActionBarBack();
        if (viewData != null) {
            bindViewData();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    private void bindViewData() {
        actionBar.setVisibility(viewData.showActionBar ? View.VISIBLE : View.GONE);
        titleView.setText(viewData.title);
        if (!showActionBarBack && !TextUtils.isEmpty(viewData.backText)) {
            actionBarBackText = viewData.backText;
        }
        updateActionBarBack();
        if (!TextUtils.isEmpty(viewData.url)) {
            webView.loadUrl(viewData.url);
        }
    }

    private void updateActionBarBack() {
        if (backView != null) {
            backView.setVisibility(showActionBarBack ? View.VISIBLE : View.GONE);
            backView.setText("< " + actionBarBackText);
        }
    }
}
