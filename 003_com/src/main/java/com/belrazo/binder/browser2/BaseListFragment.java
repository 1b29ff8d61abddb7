/*
 * Base list fragment that lets a subclass supply its own content view or fall back to the stock
 * ListFragment list, then, once the view exists, fills a SettingsAdapter from buildItems with
 * optional header and footer rows. Subclasses take part by overriding hooks in this order:
 * createContentView and setupView during onCreateView, then initAdapter, addResendHeader,
 * addFooter and buildItems during onViewCreated. Title, button and input calls reach the host only
 * when it is of the right activity type; with any other host they are ignored.
 */
package com.belrazo.binder.browser2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.adapter.SettingItem;
import com.belrazo.binder.adapter.SettingsAdapter;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

public class BaseListFragment extends ListFragment {
    protected View rootView;

    /**
     * The rows' adapter of a list built from buildItems (the settings list); made by initAdapter.
     */
    protected SettingsAdapter adapter;

    /**
     * A subclass that builds its own content returns it here; null keeps the plain list.
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, savedInstanceState);
        // With no custom content the stock list layout is used and setupView is skipped, so
        // setupView only ever sees a view the subclass made.
        if (view == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        setupView(inflater, view);
        return view;
    }

    /**
     * Once the list exists: the subclass's adapter is made, the header and footer are added, then
     * the adapter is filled from buildItems and set on the list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAdapter();
        // initAdapter must assign adapter for anything below to happen; if it stays null, no
        // header, footer, items or list adapter are set up.
        if (adapter != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The header and footer hooks run before setListAdapter, so any rows they add are in
            // place before the adapter is attached.
            addResendHeader(inflater);
            addFooter(inflater);
            // Clearing first means a reused adapter holds only this build's items, not a previous
            // view's as well.
            adapter.clear();
            List<SettingItem> items = buildItems();
            // A null result from buildItems still sets the adapter, leaving the list empty.
            if (items != null) {
                adapter.addAll(items);
            }
            setListAdapter(adapter);
        }
    }

    protected void initAdapter() {
    }

    protected boolean isEditable() {
        return false;
    }

    protected List<SettingItem> buildItems() {
        return null;
    }

    protected void setupView(LayoutInflater inflater, View view) {
    }

    protected void addResendHeader(LayoutInflater inflater) {
    }

    public void addFooter(LayoutInflater inflater) {
    }

    public void onClick(View v) {
    }

    /**
     * The title and buttons are those of the host's action bar; a host other than an
     * MXStackActivity has none and the calls do nothing.
     */
    private ActionBarView getHostActionBar() {
        FragmentActivity activity = super.getActivity();
        if (activity instanceof MXStackActivity) {
            return ((MXStackActivity) activity).getActionBarView();
        }
        return null;
    }

    public void setTitle(String title) {
        ActionBarView actionBar = getHostActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setTitleResId(int titleResId) {
        ActionBarView actionBar = getHostActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    public void setLeftButtonVisible(boolean visible) {
        ActionBarView actionBar = getHostActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.showLeftButton();
            } else {
                actionBar.hideLeftButton();
            }
        }
    }

    public void setRightButtonVisible(boolean visible) {
        ActionBarView actionBar = getHostActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.showRightButton();
            } else {
                actionBar.hideRightButton();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AndroidUtils.recycleView(rootView);
    }

    /**
     * Same prompt as showInput4, with no prefilled text.
     */
    public void showInput3(CharSequence title, CharSequence hint, int inputType,
                           int maxLength, Bundle extras) {
        showInput4(title, null, hint, inputType, maxLength, extras);
    }

    public void showInput4(CharSequence title, CharSequence prefill, CharSequence hint,
                           int inputType, int maxLength, Bundle extras) {
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogStackActivity) {
            DialogStackActivity dsa = (DialogStackActivity) activity;
            dsa.showInput(title, prefill, hint, inputType, maxLength, extras);
        }
    }
}
