/*
 * Shows the binders shared with a member as a searchable list and opens the one the user taps.
 * onCreate builds the adapter and a presenter initialized from the entity passed under the "vo"
 * argument. onViewCreated wires up search and scrolling and then asks the presenter to load; the
 * presenter hands results back through showSharedBinders, which appends them to the adapter.
 * Typing in the search box sets the adapter's filter string and reruns its filter.
 */
package com.belrazo.binder.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;

import java.util.List;

import org.parceler.Parcels;

public class SharedBindersFragment extends MvpListFragment<SharedBindersContract.Presenter> implements View.OnClickListener, View.OnFocusChangeListener, SimpleBarConfigurationFactory, SharedBindersContract.View {
    public static final String TAG = "shared_binders_fragment";

    private ClearableEditText searchEditText;
    private SharedBindersAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SharedBindersAdapter(this.getContext());
        super.setListAdapter(this.adapter);
        // Without arguments the entity stays null, and createUserObject then yields a null user
        // object for the presenter.
        EntityVO value = null;
        if(super.getArguments() != null) {
            value = (EntityVO)Parcels.unwrap(super.getArguments().getParcelable("vo"));
        }

        UserObject userObj = this.createUserObject(value);
        // The presenter must be initialized here, before onViewCreated calls onViewCreate, because
        // fetching throws when there is no interactor.
        mPresenter = new SharedBindersPresenterImpl();
        mPresenter.initialize(userObj);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return mRootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = (ClearableEditText) view.findViewById(R.id.et_search);
        searchEditText.setOnEventListener(new ClearableEditText.OnEventListener() {
            public void onTextCleared() {
            }

            // Clearing the text shows the full list again and hides the keyboard.
            public void onTextChanged(String newText) {
                if (adapter != null) {
                    // The filter string is set before applyFilter() because matchesFilter reads it.
                    adapter.setConstraint(newText);
                    adapter.applyFilter();

                    if (TextUtils.isEmpty(newText)) {
                        UIDevice.hideSoftKeyboard(SharedBindersFragment.this.getActivity(),
                                SharedBindersFragment.this.searchEditText);
                    }
                }
            }
        });
        searchEditText.setOnFocusChangeListener(this);

        // Marks the adapter as scrolling while the list moves and clears the flag when it settles.
        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;

                if (adapter == null) {
                    return;
                }

                if (this.scrollState == SCROLL_STATE_IDLE) {
                    adapter.setScrolling(false);
                    // reset cell view to force refresh image
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setScrolling(true);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Called last so that the listeners are in place before the presenter starts loading,
        // which may deliver results through showSharedBinders.
        mPresenter.onViewCreate(this);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position > super.getListAdapter().getCount()) {
            return;
        }

        // Hides the keyboard before reading the tapped item; a null item is ignored.
        AndroidUtils.hideSoftKeyboard(this.getActivity(), this.getView());

        UserBinder binder = (UserBinder) super.getListAdapter().getItem(position);
        if (binder == null) {
            return;
        }

        openBinder(binder);
    }

    /**
     * Opens only binders with a non-empty id, and only when an open-chat listener is registered;
     * otherwise nothing happens. The arguments carry target view 0 and a copy of the binder as a
     * wrapped UserBinderVO. The adaptive UI is torn down after the request is made.
     */
    private void openBinder(UserBinder binder) {
        if (binder != null) {
            if (TextUtils.isEmpty(binder.getBinderId())) {
                return;
            }

            if (MXUICustomizer.getOpenChatEventListener() != null) {
                Bundle args = new Bundle();
                args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(binder);
                args.putParcelable("UserBinderVO", Parcels.wrap(vo));
                MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(binder.getBinderId(), args);
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        }
    }

    @Override
    public void showSharedBinders(List<UserBinder> binders) {
        if (adapter != null && binders != null) {
            adapter.addAll(binders);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        // Only the left text button is handled, and it closes the screen.
        if (id == R.id.btn_left_text) {
            close();
        }
    }

    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Titles the bar, shows the default back button and hides the right one, whatever the
        // value of isRootView.
        return (new SimpleBarConfiguration() {
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Shared_Binders);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        });
    }

    public void onFocusChange(View view, boolean hasFocus) {
        // Hides the keyboard once the search box loses focus.
        if (!hasFocus) {
            AndroidUtils.hideSoftKeyboard(this.getActivity(), view);
        }
    }

    private void close() {
        UIDevice.destroyAdaptiveUI(this.getActivity());
    }

    /**
     * Builds a UserObject from the entity's object and item ids, or returns null when no entity
     * was given.
     */
    protected UserObject createUserObject(EntityVO value) {
        return value != null ? new UserObject(value.getObjectId(), value.getItemId()) : null;
    }
}
