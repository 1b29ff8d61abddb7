/*
 * Base for popover pages built on BaseListFragment that adds a header bar with a title and left
 * and right buttons. onCreateView asks the subclass for the content view, optionally stretches it
 * to fill its parent, wires the header, then lets the subclass bind its own views. The left button
 * hides the keyboard and pops the fragment back stack. The right button hides the keyboard and
 * then either finishes the activity or hands the page to the DismissListener. Each page announces
 * itself with a local broadcast once its activity is created.
 */
package com.belrazo.binder.popover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.util.AndroidUtils;

public abstract class PopViewFragment extends BaseListFragment implements View.OnClickListener {
    protected TextView titleView = null;
    protected Button leftButton = null;
    protected Button rightButton = null;

    protected View headerBar = null;
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    protected boolean fullScreen = false;
    /**
     * Used by onRightClick only when the activity is not to be finished. While it is null, the
     * right button just hides the keyboard.
     */
    protected DismissListener dismissListener = null;
    
    /**
     * May return null, in which case onCreateView skips both the header setup and bindViews.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    
    protected abstract void bindViews(LayoutInflater inflater, View rootView);
    
    protected void onLeftClick() {
        AndroidUtils.hideKeyboard(PopViewFragment.this.getActivity(), getView());
        this.popWithAnimation();
    }

    protected void onRightClick() {
        AndroidUtils.hideKeyboard(PopViewFragment.this.getActivity(), getView());

        if(AndroidUtils.shouldFinishOnDismiss((Context) this.getActivity())){
           this.getActivity().finish();
        }else if (dismissListener != null) {
            dismissListener.onDismissRequested(this);
        }
    }

    /**
     * Override to return false to hide layout_header_bar. The buttons and title then stay null,
     * and their setters do nothing.
     */
    protected boolean hasHeaderBar() {
        return true;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A LocalBroadcastManager broadcast reaches only receivers in this app process that are
        // registered for the action.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.belrazo.binder.widget.popover_content_changed"));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("PopViewFragment", "onCreateView");

        View rootView = createContentView(inflater, container, savedInstanceState);

        if (fullScreen && rootView != null) {
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            rootView.setLayoutParams(params);
        }

        if (rootView == null) {
            return rootView;
        }

        // Header fields are set before bindViews, so subclasses can already use titleView and the
        // buttons there.
        initHeader(rootView);
        bindViews(inflater, rootView);

        return rootView;

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_bar_left) {
            onLeftClick();
        } else if (id == R.id.btn_bar_right) {
            onRightClick();
        }
    }

    private void initHeader(View rootView) {
        headerBar = rootView.findViewById(R.id.layout_header_bar);
        // When there is no header bar, the button and title fields are never assigned.
        if (hasHeaderBar()) {

            leftButton = (Button) rootView.findViewById(R.id.btn_bar_left);
            if (leftButton != null) {
                leftButton.setOnClickListener(this);
            }

            rightButton = (Button) rootView.findViewById(R.id.btn_bar_right);
            if (rightButton != null) {
                rightButton.setOnClickListener(this);
            }

            titleView = (TextView) rootView.findViewById(R.id.tv_title);
        } else {
            if (headerBar != null) {
                headerBar.setVisibility(View.GONE);
            }
        }
    }

    public void setHeaderTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setLeftButtonVisible(boolean visible) {
        if (leftButton != null) {
            // INVISIBLE rather than GONE keeps the button's space in the header layout.
            leftButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setRightButtonVisible(boolean visible) {
        if (rightButton != null) {
            rightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            // The label is reset to Cancel whether the button is being shown or hidden.
            rightButton.setText(R.string.Cancel);
        }
    }

    /**
     * popBackStack only enqueues the pop. executePendingTransactions runs it at once, so the page
     * is gone when this returns.
     */
    public void popWithAnimation(){
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slidein_from_right, R.anim.slideout_to_left, R.anim.slidein_from_left, R.anim.slideout_to_right);
        fragmentManager.popBackStack();
        transaction.commit();
        fragmentManager.executePendingTransactions();
    }
    
}
