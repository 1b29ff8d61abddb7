/*
 * Lists the user's favorite feeds and lets the user remove or open them. onCreate sets up a
 * FavoritesPresenterImpl from an optional "entity" argument and fetches two named controllers. The
 * presenter fills the list through setListItems after onViewCreated hands it this view. A remove
 * request from the row indicator or the context menu drops the row and asks the presenter to
 * unfavorite it. A tap opens the feed through a controller listener when one is set, or else
 * through the presenter. The presenter is cleaned up and released in onDestroy.
 */
package com.belrazo.binder.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MyFavoritesControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.util.List;

import org.parceler.Parcels;

public class FavoritesFragment extends MXListFragment implements FavoritesView, View.OnClickListener,
        AdapterView.OnItemClickListener, PinFavoriteAdapter.OnPinFavoriteListener, SimpleBarConfigurationFactory {
    protected FavoritesPresenter mPresenter;
    protected PinFavoriteAdapter mAdapter;
    protected MyFavoritesControllerImpl mMyFavoritesController;
    protected GlobalSearchControllerImpl mGlobalSearchController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter exists from onCreate on, before any view, so later callbacks can rely on
        // it until onDestroy clears it.
        mPresenter = new FavoritesPresenterImpl();
        Bundle args = getArguments();
        if (args != null) {
            // The argument holds either a UserObjectVO or a BinderObjectVO, as built by
            // AbsSearchFragment.createBundleWithEntity; any other value leaves the presenter
            // uninitialized.
            Object entity = Parcels.unwrap(args.getParcelable("entity"));
            if (entity instanceof UserObjectVO) {
                mPresenter.initialize(((UserObjectVO) entity).toUserObject());
            } else if (entity instanceof BinderObjectVO) {
                mPresenter.initialize(((BinderObjectVO)entity).toBinderObject());
            }
            // Both controllers are fetched only when arguments exist; without them they stay null
            // and onItemClick falls back to the presenter.
            mMyFavoritesController = (MyFavoritesControllerImpl) ActionListenerManager.getInstance()
                    .getObject(null, "MyFavoritesController");

            mGlobalSearchController = (GlobalSearchControllerImpl)ActionListenerManager.getInstance()
                    .getObject(null, "GlobalSearchController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty view is registered first so the later visibility calls have a view to act on.
        getListView().setEmptyView(view.findViewById(R.id.empty));

        // The presenter is also passed as the row data provider, so FavoritesPresenterImpl must
        // implement PinFavoriteAdapter.OnPinFavoriteProvider or this cast fails.
        mAdapter = new PinFavoriteAdapter(getActivity(), 1, this,
                (PinFavoriteAdapter.OnPinFavoriteProvider) mPresenter);
        getListView().setAdapter(mAdapter);
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        getListView().setOnItemClickListener(this);
        // Hidden until setListItems reports whether any items arrived, so the empty message does
        // not flash while loading.
        getListView().getEmptyView().setVisibility(View.GONE);
        // Runs last, after the adapter is attached, because the presenter may push items back into
        // setListItems from here.
        mPresenter.onViewCreate(this);
    }

    private View.OnCreateContextMenuListener contextMenuListener =
            new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View view,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    // Group 10 and item 100 are the ids onContextItemSelected checks to recognize
                    // Remove.
                    menu.add(10, 100, 0, getString(R.string.Remove));
                }
            };

    @Override
    public void onIndicatorClick(DecoratedFeed feed) {
        removeFeed(feed);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            // The right Close button from getBarConfiguration tears down the adaptive UI.
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean fromHome) {
        // Bar with a Bookmarks title, no left button and a Close button on the right; -1 as a
        // colour int is opaque white for the title and button text.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Bookmarks);
                actionBarView.hideLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
                actionBarView.setHeaderbarBackgroundColor(ApplicationDelegate.getColor(R.color.search_action_bar_bg));
                actionBarView.setTitleTextColor(-1);
                actionBarView.setRightButtonTextColor(-1);
            }
        };
    }

    @Override
    public void setListItems(List<BinderFeed> itemList) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        // Change notifications are paused so adding all items and sorting them does not notify
        // once per added item.
        mAdapter.setNotifyOnChange(false);
        // Items are appended to what the adapter already holds, not replacing it.
        mAdapter.addAll(DecoratedFeed.wrap(itemList));
        mAdapter.sort();
        // Visibility follows the incoming list only: an empty batch shows the empty view even if
        // earlier batches filled the adapter.
        getListView().getEmptyView().setVisibility((itemList == null || itemList.isEmpty()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void close() {
        // hide the keyboard
        FragmentActivity activity = getActivity();
        UIDevice.hideSoftKeyboard(activity);
        activity.finish();
    }

    @Override
    public void openBinder(BinderFeed feed) {

    }

    /**
     * Removes the row at once and then asks the presenter to unfavorite the underlying BinderFeed;
     * each step is skipped if its object is gone.
     */
    private void removeFeed(DecoratedFeed feed) {
        if (mAdapter != null) {
            mAdapter.remove(feed);
            mAdapter.notifyDataSetChanged();
        }

        if (mPresenter != null) {
            mPresenter.unfavoriteFeed(feed.getOriginalFeed());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        if (groupId == 10) {
            int itemId = item.getItemId();
            switch (itemId) {
                case 100: {
                    AdapterView.AdapterContextMenuInfo info =
                            (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    DecoratedFeed selectedFeed =
                            (DecoratedFeed) getListView().getItemAtPosition(info.position);
                    removeFeed(selectedFeed);
                }
                break;
            }
        }
        // The base handler is called even after the remove case has been handled.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        BinderFeed feed = ((DecoratedFeed)parent.getAdapter().getItem(position)).getOriginalFeed();
        ActionListener actionListener = null;
        EventListener eventListener = null;

        // Inside a GlobalSearchFragment, the global search controller's listeners are used;
        // anywhere else, the favorites controller's; either may be null, leaving both listeners
        // null.
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof GlobalSearchFragment) {
            if (mGlobalSearchController != null) {
                eventListener = mGlobalSearchController.getMessageHistoryBeyondPermissionEventListener();
                actionListener = mGlobalSearchController.getOpenFeedActionListener();
            }
        } else {
            if (mMyFavoritesController != null) {
                eventListener = mMyFavoritesController.getMessageHistoryBeyondPermissionEventListener();
                actionListener = mMyFavoritesController.getOpenFeedActionListener();
            }
        }

        // check capability of histories
         if (UserCapUtil.checkCObjectFeedLimitation(feed, eventListener)) {
             return;
         }

        if (actionListener != null) {
            // When no UserBinder matches the feed's binder id, the FeedData carries a null chat
            // but still the feed id.
            UserBinder userBinder = UserBinderUtils.getUserBinder(feed.getBinderId());
            ChatImpl chat = userBinder == null ? null : new ChatImpl(userBinder);
            actionListener.onAction(view, new FeedData(chat, feed.getId()));
        } else {
            // With no action listener, the presenter navigates, and only when hosted in an
            // MXActivity.
            if (getActivity() instanceof MXActivity && mPresenter != null) {
                mPresenter.jumpToFeed(feed);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after cleanup so the null checks in removeFeed and onItemClick skip the released
        // presenter.
        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter = null;
        }
    }
}
