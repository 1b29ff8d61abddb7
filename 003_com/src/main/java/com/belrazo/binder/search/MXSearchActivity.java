/*
 * Shows a full-screen search over binders, scoped to one binder or to all of them. launch stores
 * the optional binder in a static field and starts the activity with a scope extra: BINDER when a
 * binder is given, ALL_BINDERS otherwise. onCreate copies that scope into a bundle, then creates
 * or finds the SearchResultFragment and hands it this activity as dismiss listener plus the stored
 * binder. Each text change in the keyword field runs the fragment's search, and the static binder
 * is cleared only when the activity finishes.
 */
package com.belrazo.binder.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.belrazo.binder.BoardInviteDialogActivity;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.ui.widget.ClearableEditText;

public class MXSearchActivity extends BoardInviteDialogActivity implements SearchResultFragment.DismissListener {

    protected View rootView = null;
    private ClearableEditText keywordInput;
    private TextView cancelView;
    private SearchResultFragment searchFragment;
    /**
     * Static so that the value set by launch is still there when onCreate runs, since it does not
     * travel in the intent; it is shared by every instance, so a second launch replaces it.
     */
    private static BoardItem3 binder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen orientation fixed while searching; onDestroy releases the lock.
        AndroidUtils.lockOrientation(true, this);
        setContentView(R.layout.activity_global_search);

        rootView = super.findViewById(R.id.MX_RootView);
        initSearchBar();
        // When the intent lacks the scope extra, as when the activity is started without launch,
        // the ALL_BINDERS ordinal is used; the bundle is handed to FragmentUtils.addFragment with
        // the new fragment.
        Bundle extras = new Bundle();
        extras.putInt("global_search_from",
                getIntent().getIntExtra("global_search_from", SearchResultFragment.SearchScope.ALL_BINDERS.ordinal()));
        // A null state means first creation, so a new fragment is added; otherwise the fragment
        // restored in the container is looked up, and the listener and binder are set again
        // because they were set by method calls on the earlier fragment object.
        if (savedInstanceState == null) {
            searchFragment = new SearchResultFragment();
            searchFragment.setDismissListener(this);
            searchFragment.setUserBinder(binder);
            FragmentUtils.addFragment(getSupportFragmentManager(), searchFragment, extras, R.id.fl_search_result_container);
        } else {
            searchFragment = (SearchResultFragment) FragmentUtils.findFragment(getSupportFragmentManager(),
                    R.id.fl_search_result_container);
            searchFragment.setDismissListener(this);
            searchFragment.setUserBinder(binder);
        }
    }

    @Override
    public void onDestroy() {
        AndroidUtils.lockOrientation(false, this);
        // isFinishing separates a real close from a recreation, so the static binder survives a
        // recreation and is read again by the next onCreate; on a real close it is cleared and the
        // keyboard is hidden through onDismiss2.
        if (isFinishing()) {
            binder = null;
            onDismiss2();
        }
        super.onDestroy();
    }

    private void initSearchBar() {
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        if (cancelView != null) {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View paramView) {
                    // The keyboard is hidden before finish so it does not stay open over the
                    // screen beneath.
                    hideSoftInput();
                    finish();
                }
            });
        }

        keywordInput = (ClearableEditText) findViewById(R.id.msb_keyword);
        keywordInput.setOnEventListener(new ClearableEditText.OnEventListener() {

            @Override
            public void onTextCleared() {

            }

            @Override
            public void onTextChanged(String query) {
                if (searchFragment != null) {
                    searchFragment.search(query);
                }
            }
        });
    }

    /**
     * Uses keywordInput's window token, so initSearchBar must have run before this is called.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The scope chosen here is what onCreate later copies into the fragment bundle; for example, a
     * null binderItem gives the ALL_BINDERS ordinal and clears the static binder.
     */
    public static void launch(Context context, BoardItem3 binderItem) {
        binder = binderItem;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (binder == null) {
            intent.putExtra("global_search_from", SearchResultFragment.SearchScope.ALL_BINDERS.ordinal());
        } else {
            intent.putExtra("global_search_from", SearchResultFragment.SearchScope.BINDER.ordinal());
        }
        intent.setClass(context, MXSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onDismiss2() {
        AppUtils.hideSoftKeyboard(this, keywordInput);
    }
}
