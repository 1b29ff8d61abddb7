/*
 * Runs a search screen: a toolbar SearchView supplies the query, and a ViewFlipper switches
 * between a conditions panel (history and search types) and a results panel. Filter choices come
 * back from a separate filter screen and are kept in fields. Submit, type click, history click,
 * load more, retry and a returned filter all end in doSearch, which hands the query, current type,
 * binder ids, contact ids and date range to the presenter. The presenter answers through
 * setResults, addResults, setKeyWords, showProgress, hideProgress and showError. When the
 * arguments carry a binder entity, searches are limited to that binder and a local broadcast can
 * close the host activity.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;
import com.belrazo.isdk.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

/**
 * Acts as listener for both layouts (history, type, result and filter clicks) and as the
 * presenter's view, so all screen events and search results pass through this class.
 */
public class SearchFragment extends MvpFragment<GlobalSearchContract.GlobalSearchPresenter> implements GlobalSearchConditionLayout.SearchHistoryListener, GlobalSearchContract.View, GlobalSearchTypeAdapter.SearchTypeListener, GlobalSearchResultLayout.ResultActionListener, View.OnClickListener {

    /**
     * Child index handed to the flipper's setDisplayedChild to show the conditions panel; the
     * results panel uses the next index.
     */
    public static final int VIEW_FOR_SEARCH_CONDITIONS = 0;
    public static final int VIEW_FOR_SEARCH_RESULT = 1;

    /**
     * Tags the filter screen launch so onActivityResult can tell its result apart from others.
     */
    public static final int REQUEST_CODE_FOR_FILTER = 100;

    private Toolbar toolbar;
    private ViewFlipper flipper;

    private GlobalSearchConditionLayout conditionLayout;
    private GlobalSearchResultLayout resultLayout;

    private SearchView searchView;

    // Set when a history item fills the query, so the following text change is ignored
    private boolean skipQueryChange;

    /**
     * Set only in onCreate from the arguments. When non-null, searches use this binder's id alone,
     * the filter button sends it along, and the kill broadcast finishes the activity.
     */
    private BinderObject binderObject;

    public SearchFragment() {
    }

    public static SearchFragment createInstance() {
        return new SearchFragment();
    }

    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The binder scope wins over the shared-in filter. With a binder whose id is X the result is
     * [X] whatever filter is set. With no binder and no filter it is an empty list, never null.
     */
    private List<String> buildBinderIds() {
        List<String> binderIds = new ArrayList<>();
        if (binderObject != null) {
            binderIds.add(binderObject.getObjectId());
        } else {
            if (sharedInBinders != null) {
                for (UserBinderVO binderVO : sharedInBinders) {
                    binderIds.add(binderVO.toUserBinder().getBinderId());
                }
            }
        }
        return binderIds;
    }

    /**
     * Unlike buildBinderIds, returns null rather than an empty list when no shared-by filter is
     * set.
     */
    private List<String> buildContactIds() {
        List<String> ids = null;
        if (sharedByContacts != null) {
            ids = new ArrayList<>();
            for (ContactInfo contactInfo : sharedByContacts) {
                ids.add(contactInfo.getUserId());
            }
        }
        return ids;
    }

    /**
     * Rebuilds the id lists on every call, so each search uses the filter state current at that
     * moment; does nothing while the presenter is null.
     */
    private void doSearch(String keys, boolean isLoadMore) {
        if (mPresenter != null) {
            mPresenter.search(keys, searchType, buildBinderIds(), buildContactIds(), dateRange, isLoadMore);
        }
    }

    /**
     * Clears the badge and all three filters. The lists are emptied as well as dropped, so any
     * other holder of the same list object sees it empty too.
     */
    private void resetFilters() {
        if (resultLayout != null) {
            resultLayout.setFilterActive(false, 0);
        }
        if (sharedByContacts != null) {
            sharedByContacts.clear();
            sharedByContacts = null;
        }
        if (dateRange != null) {
            dateRange = null;
        }
        if (sharedInBinders != null) {
            sharedInBinders.clear();
            sharedInBinders = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu would not be called and the SearchView would never be
        // built.
        setHasOptionsMenu(true);

        // Paired with the unregister in onDestroy; the receiver lives for the fragment's whole
        // lifetime, not just while visible.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, new IntentFilter("action_kill_search_activity"));

        // The presenter is created before any view exists; onViewCreated attaches the view later.
        mPresenter = new GlobalSearchPresenterImpl();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Only a BinderObjectVO wrapped under "entity" limits the search; any other object
            // leaves binderObject null, giving an unscoped search.
            Object object = Parcels.unwrap(getArguments().getParcelable("entity"));
            if (object instanceof BinderObjectVO) {
                binderObject = ((BinderObjectVO) object).toBinderObject();
            }
        }
        mPresenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_global_search, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.global_search_toolbar);
        setupToolbar();
        // Title colour follows the organisation branding rather than the theme.
        toolbar.setTitleTextColor(OrgBranding.getInstance().getNewBrandingFgColor());

        flipper = (ViewFlipper) view.findViewById(R.id.global_search_flipper);
        conditionLayout = (GlobalSearchConditionLayout) view.findViewById(R.id.layout_search_condition_layout);
        // Both layouts get the same binder, which may be null, so they can adjust to a
        // binder-limited search.
        conditionLayout.setFromBinderSearch(binderObject);
        conditionLayout.setActionListener(this);
        conditionLayout.setTypeActionListener(this);
        resultLayout = (GlobalSearchResultLayout) view.findViewById(R.id.layout_search_result_layout);
        resultLayout.setFromBinderSearch(binderObject);
        resultLayout.setTypeActionListener(this);
        resultLayout.setOnResultActionListener(this);
        resultLayout.setOnFilterClickListener(this);

        // The presenter is given the view only after all listeners are wired, so its callbacks
        // find the layouts ready.
        mPresenter.onViewCreate(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the whole activity instead of popping back.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_glpbal_search, menu);
        final MenuItem searchItem = menu.findItem(R.id.menu_global_search);
        // Expanding at once and de-iconifying opens the text field as soon as the screen appears.
        searchItem.expandActionView();
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconified(false);
        // Removes the appcompat search plate background when that view exists; it may be absent,
        // hence the null check.
        View searchPlate = searchView.findViewById(android.support.v7.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(R.string.Search));

        // Collapsing the search field means leaving the screen. Returning false stops the collapse
        // itself while the activity finishes.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getActivity().finish();
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Blank or whitespace-only queries start no search; returning false leaves
                // SearchView's default submit handling in place.
                if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
                    return false;
                }

                // Showing results flattens the toolbar to elevation 0; the conditions panel puts
                // it back to 4dp.
                flipper.setDisplayedChild(VIEW_FOR_SEARCH_RESULT);
                if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    toolbar.setElevation(0);
                }
                if (conditionLayout != null) {
                    // History keeps the trimmed text, but doSearch below receives the query as
                    // typed.
                    conditionLayout.saveHistory(query.trim());
                }
                if (resultLayout != null) {
                    resultLayout.setSelectPos("message");
                }
                // A fresh submit always restarts on the "message" type, whatever tab was selected
                // before.
                searchType = "message";
                doSearch(query, false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // setQuery in onSearchHistoryClick fires this callback. Without the flag, that
                // change would flip back to the conditions panel right after the history search
                // showed results. The flag is consumed by one change.
                if (!skipQueryChange) {
                    flipper.setDisplayedChild(VIEW_FOR_SEARCH_CONDITIONS);
                    // Clearing the text resets filters and shows the initial panel; any other text
                    // shows the list of search types.
                    if (TextUtils.isEmpty(newText) || TextUtils.isEmpty(newText.trim())) {
                        resetFilters();
                        // Converts 4dp to pixels, e.g. density 2.0 gives 8px of elevation.
                        float density = getActivity().getResources().getDisplayMetrics().density;
                        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            toolbar.setElevation(4 * density);
                        }
                        if (conditionLayout != null) {
                            conditionLayout.showInit();
                        }
                    } else if (conditionLayout != null) {
                        conditionLayout.showSearchType();
                    }
                } else {
                    skipQueryChange = false;
                }
                return false;
            }
        });
    }

    /**
     * Filter state: null means the filter is not set. Contacts use ArrayList because the filter
     * bundle stores them with putParcelableArrayList.
     */
    private String searchType = "message";
    private ArrayList<ContactInfo> sharedByContacts;
    private List<UserBinderVO> sharedInBinders;
    private GlobalSearchInteractor.DateRange dateRange;

    @Override
    public void onSearchTypeClick(String type) {
        // Searches the text currently in the SearchView under the chosen type and hides the
        // keyboard.
        searchType = type;
        flipper.setDisplayedChild(VIEW_FOR_SEARCH_RESULT);
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        if (conditionLayout != null) {
            conditionLayout.saveHistory(searchView.getQuery().toString().trim());
        }
        if (resultLayout != null) {
            resultLayout.setSelectPos(type);
        }
        UIDevice.hideSoftKeyboard(getActivity());
        doSearch(searchView.getQuery().toString(), false);
    }

    @Override
    public void onSearchHistoryClick(String history) {
        // Must be set before setQuery below, since setQuery triggers onQueryTextChange.
        skipQueryChange = true;
        if (conditionLayout != null) {
            conditionLayout.saveHistory(history);
        }
        flipper.setDisplayedChild(VIEW_FOR_SEARCH_RESULT);
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        if (searchView != null) {
            searchView.setQuery(history, false);
        }
        UIDevice.hideSoftKeyboard(getActivity());
        searchType = "message";
        if (resultLayout != null) {
            resultLayout.setSelectPos(searchType);
        }
        doSearch(history, false);
    }

    @Override
    public void setResults(List<GlobalSearchInteractor.Item> items) {
        resultLayout.setResultData(items);
    }

    @Override
    public void addResults(List<GlobalSearchInteractor.Item> items) {
        resultLayout.addResultData(items);
    }

    @Override
    public void setKeyWords(String keyWords) {
        resultLayout.setKeyWords(keyWords);
    }

    @Override
    public void onEmptyClick() {
        // Returns the screen to its start: conditions panel, no filters, raised toolbar and an
        // empty query.
        flipper.setDisplayedChild(VIEW_FOR_SEARCH_CONDITIONS);
        resetFilters();
        float density = getActivity().getResources().getDisplayMetrics().density;
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(4 * density);
        }
        if (searchView != null) {
            searchView.setQuery("", false);
        }
        if (conditionLayout != null) {
            conditionLayout.showInit();
        }
    }

    @Override
    public void loadMore() {
        // Same query, type and filters, with isLoadMore true.
        doSearch(searchView.getQuery().toString(), true);
    }

    @Override
    public void tryLoad() {
        // Retries the current query from the start (isLoadMore false).
        doSearch(searchView.getQuery().toString(), false);
    }

    @Override
    public void showProgress() {
        if (resultLayout != null) {
            resultLayout.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (resultLayout != null) {
            resultLayout.hideProgress();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the filter button is handled. The current filters go out under the same keys that
        // onActivityResult reads back, so the filter screen opens with the existing choices.
        if (view.getId() == R.id.tv_filter) {
            Bundle bundle = new Bundle();
            if (sharedInBinders != null) {
                bundle.putParcelable("shared_in_filter", Parcels.wrap(sharedInBinders));
            }
            if (sharedByContacts != null) {
                bundle.putParcelableArrayList("shared_by_filter", sharedByContacts);
            }
            if (dateRange != null) {
                bundle.putParcelable("date_sent_filter", dateRange);
            }
            // For a binder-limited search, the filter screen gets a VO holding only the binder's
            // object id (item id empty) plus the binder_search flag.
            if (binderObject != null) {
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.setItemId("");
                binderObjectVO.setObjectId(binderObject.getObjectId());
                bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
                bundle.putBoolean("binder_search", true);
            }
            // The result comes back to this fragment in onActivityResult under
            // REQUEST_CODE_FOR_FILTER.
            UIDevice.showAdaptiveUIForResult(getActivity(), this, REQUEST_CODE_FOR_FILTER, MXStackActivity.class, GlobalSearchFilterFragment.class.getName(), bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from the search field on every resume.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FOR_FILTER) {
            // Only RESULT_OK changes anything; a cancelled filter screen keeps the earlier filters
            // and starts no search.
            if (resultCode == Activity.RESULT_OK) {
                // The returned extras replace the whole filter set: a missing key clears that
                // filter rather than keeping the old value. With no extras at all, every filter is
                // cleared.
                if (data.getExtras() == null) {
                    sharedByContacts = null;
                    dateRange = null;
                    sharedInBinders = null;
                } else {
                    if (data.getExtras().containsKey("shared_by_filter")) {
                        sharedByContacts = data.getParcelableArrayListExtra("shared_by_filter");
                    } else {
                        sharedByContacts = null;
                    }
                    if (data.getExtras().containsKey("date_sent_filter")) {
                        dateRange = data.getParcelableExtra("date_sent_filter");
                    } else {
                        dateRange = null;
                    }
                    if (data.getExtras().containsKey("shared_in_filter")) {
                        sharedInBinders = (List<UserBinderVO>) Parcels.unwrap(data.getParcelableExtra("shared_in_filter"));
                    } else {
                        sharedInBinders = null;
                    }
                }
                // The count is the number of filter kinds set, not of items. Three contacts plus a
                // date range give 2.
                if (sharedByContacts != null || dateRange != null || sharedInBinders != null) {
                    int count = 0;
                    if (sharedByContacts != null) {
                        count++;
                    }
                    if (dateRange != null) {
                        count++;
                    }
                    if (sharedInBinders != null) {
                        count++;
                    }
                    resultLayout.setFilterActive(true, count);
                } else {
                    resultLayout.setFilterActive(false, 0);
                }
                // Re-runs the current query from the start with the new filters.
                doSearch(searchView.getQuery().toString(), false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);
        // Drops the layout's references to this fragment as listener.
        if (resultLayout != null) {
            resultLayout.setOnFilterClickListener(null);
            resultLayout.setOnResultActionListener(null);
            resultLayout.setTypeActionListener(null);
        }
    }


    @Override
    public void showError() {
        if (resultLayout != null) {
            resultLayout.setErrorMsg();
        }
    }

    /**
     * Acts only for a binder-limited search; an unscoped search ignores the broadcast.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_search_activity")) {
                if (binderObject != null) {
                    getActivity().finish();
                }
            }
        }
    };
}
