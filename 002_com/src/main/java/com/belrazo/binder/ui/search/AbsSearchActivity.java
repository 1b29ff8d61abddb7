/*
 * Base search screen that runs searches from a keyword box and shows the results in a switchable
 * container. On the keyboard's search action with non-empty text, it flips resultSwitcher to child
 * 1 and hands the query to the subclass's onActionSearch. Emptying the text flips back to child 0.
 * Subclasses build result tabs with createTab, or push mentions or favorites fragments onto
 * stack_container. Those fragments receive the entity stored through setEntity, packed by
 * createBundleWithEntity.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ClearableEditText;

import org.parceler.Parcels;

public abstract class AbsSearchActivity<T extends EntityBase> extends MXActivity implements FragmentManager.OnBackStackChangedListener, ClearableEditText.OnEventListener {

    protected FragmentTabHost mTabs;
    protected ListView mLvTags;
    protected ClearableEditText mSearchBox;
    private Button cancelButton;
    private ViewSwitcher resultSwitcher;

    /**
     * Stays null until setEntity is called; createBundleWithEntity then writes only the global
     * flag.
     */
    private T entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mRootView = super.findViewById(R.id.MX_RootView);
        mLvTags = (ListView) findViewById(R.id.main_search_result_listview);
        mTabs = (FragmentTabHost) findViewById(R.id.main_search_result_tabhost);

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before finishing so it does not stay open over the previous
                // screen.
                UIDevice.hideSoftKeyboard(AbsSearchActivity.this);
                finish();
            }
        });

        mSearchBox = (ClearableEditText) findViewById(R.id.msb_keyword);
        mSearchBox.setOnEventListener(this);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String data = mSearchBox.getText().toString();
                    // An empty query returns false without switching views or calling
                    // onActionSearch.
                    if (TextUtils.isEmpty(data)) {
                        return false;
                    }
                    resultSwitcher.setDisplayedChild(1);
                    onActionSearch(data);
                    return true;
                }
                return false;
            }
        });
        // The editor listener above reads resultSwitcher only when an event fires, which is after
        // this assignment.
        resultSwitcher = (ViewSwitcher) findViewById(R.id.search_result_container);
        // Registers for back stack changes, but onBackStackChanged does nothing here.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }


    protected abstract void onActionSearch(String data);

    @Override
    public void onTextChanged(String text) {
        // Only empty text resets the view; typing non-empty text leaves results hidden until the
        // search action fires.
        if (TextUtils.isEmpty(text)) {
            resultSwitcher.setDisplayedChild(0);
        }
    }


    @Override
    public void onTextCleared() {
    }

    @Override
    public void onBackStackChanged() {
    }

    protected void setEntity(T entity) {
        this.entity = entity;
    }

    /**
     * The icon goes in the top drawable slot; createTab passes 0, so its tabs show text only.
     */
    protected TextView createTabIndicator(int iconResId, int titleResId) {
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.segment_indicator, null);
        indicator.setTextColor(ApplicationDelegate.getColor(R.color.search_tag_color));
        indicator.setText(titleResId);
        indicator.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
        indicator.setBackgroundResource(R.drawable.selector_segment_search);
        return indicator;
    }

    protected void clickOnMentions() {
        Bundle args = createBundleWithEntity();
        // The fragment is added on top of stack_container rather than replacing it, and the back
        // stack entry lets Back pop it.
        MentionsFragment f = (MentionsFragment) Fragment.instantiate(this, EmbedMentionsFragment.class.getName(), args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.stack_container, f, null);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(null);
        // Commits even after state is saved; the transaction can then be lost if the activity is
        // restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Same flow as clickOnMentions, but it pushes the favorites fragment.
     */
    protected void clickOnStarredItems() {
        Bundle args = createBundleWithEntity();
        FavoritesFragment target = (FavoritesFragment) Fragment.instantiate(this, EmbedFavoritesFragment.class.getName(), args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.stack_container, target, null);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Nullable
    protected Bundle createBundleWithEntity() {
        Bundle args = new Bundle();
        // instanceof is false for null, so a null entity or any other type gives a bundle with no
        // "entity" key.
        if (this.entity instanceof UserObject) {
            args = new Bundle();
            UserObjectVO value = new UserObjectVO();
            value.setItemId(entity.getId());
            value.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        } else if (entity instanceof BinderObject) {
            args = new Bundle();
            BinderObjectVO value = new BinderObjectVO();
            value.setItemId(entity.getId());
            value.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(value));
        }
        // Written as 1 or 0, for example 1 with the default isGlobal, which returns true.
        args.putInt("global_search_from", isGlobal() ? 1 : 0);
        return args;
    }

    /**
     * Returns true here; an override changes the flag that createBundleWithEntity writes.
     */
    public boolean isGlobal() {
        return true;
    }


    /**
     * The same string serves as the tab tag and the "search_result_tab" argument, so
     * createTab("files", ...) gives a tab tagged "files" whose fragment gets "files".
     */
    protected TextView createTab(String args, int titleRes, Class type) {
        Bundle bundle = new Bundle();
        bundle.putString("search_result_tab", args);
        return createTab(args, titleRes, type, bundle);
    }

    protected TextView createTab(String tag, int menuResId, Class type, Bundle args) {
        TextView tab = createTabIndicator(0, menuResId);
        // The tab host creates a fragment of class type with args when the tab is selected.
        mTabs.addTab(mTabs.newTabSpec(tag).setIndicator(tab), type, args);
        return tab;
    }


}
