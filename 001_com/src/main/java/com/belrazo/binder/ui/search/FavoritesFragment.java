/*
 * Lists the favorited feeds of the user or binder passed in the "entity" argument and lets the
 * user open or unfavorite them. onCreate picks the presenter's data source from the argument type
 * and looks up two controllers. onViewCreated sets up the adapter, with the presenter as its row
 * provider, and asks the presenter to load, which later calls setListItems. A tap goes to a
 * controller listener when one exists, otherwise to the presenter's jumpToFeed. Removal through
 * the context menu or the row indicator drops the row locally and asks the presenter to unfavorite
 * it.
 */
package com.belrazo.binder.ui.search;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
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

public class FavoritesFragment extends MXListFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SimpleBarConfigurationFactory, FavoritesView,
        PinFavoriteAdapter.OnPinFavoriteListener {
    private final static String LOG_TAG = FavoritesFragment.class.getSimpleName();

    protected PinFavoriteAdapter mAdapter;
    protected FavoritesPresenter mPresenter;
    protected MyFavoritesControllerImpl mMyFavoritesController;
    protected GlobalSearchControllerImpl mGlobalSearchController;

    /**
     * Adds one Remove entry with group 10 and item 100, the pair onContextItemSelected checks for.
     */
    private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(10, 100, 0, getString(R.string.Remove));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new FavoritesPresenterImpl();

        Bundle args = super.getArguments();
        // Without arguments the presenter is never initialized and neither controller is fetched,
        // so no load subscription is made and taps use the presenter fallback.
        if (args != null) {
            Object value = Parcels.unwrap(args.getParcelable("entity"));
            // UserObjectVO leads to user favorites and BinderObjectVO to binder favorites; any
            // other value leaves the presenter uninitialized.
            if (value instanceof UserObjectVO) {
                 mPresenter.initialize(((UserObjectVO) value).toUserObject());
            } else if (value instanceof BinderObjectVO) {
                 BinderObject binderObject = ((BinderObjectVO)value).toBinderObject();
                 mPresenter.initialize(binderObject);
            }
            // Controllers are fetched by name from the shared listener manager; either may be
            // null, which onItemClick checks for.
            mMyFavoritesController = (MyFavoritesControllerImpl) ActionListenerManager.getInstance()
                    .getObject(null, "MyFavoritesController");
            mGlobalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance()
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

        getListView().setEmptyView(view.findViewById(R.id.empty));
        // The presenter also acts as the row provider, so this cast relies on mPresenter being the
        // FavoritesPresenterImpl created in onCreate.
        mAdapter = new PinFavoriteAdapter(getActivity(), 1, this, (PinFavoriteAdapter.OnPinFavoriteProvider) this.mPresenter);
        getListView().setAdapter(mAdapter);
        getListView().setOnCreateContextMenuListener(mContextMenuListener);
        getListView().setOnItemClickListener(this);
        // The empty view starts hidden until data arrives; setListItems then decides its
        // visibility.
        getListView().getEmptyView().setVisibility(View.GONE);

        // Comes after the adapter is attached, because the presenter's load callback fills it
        // through setListItems.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void onIndicatorClick(DecoratedFeed feed) {
        removeFeed(feed);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The right action bar button, labelled Close in getBarConfiguration, tears down the
        // adaptive UI.
        if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Favorited_Items);
                actionbar.hideLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);
                actionbar.setHeaderbarBackgroundColor(ApplicationDelegate.getColor(R.color.search_action_bar_bg));
                actionbar.setTitleTextColor(Color.WHITE);
                actionbar.setRightButtonTextColor(Color.WHITE);
            }
        };
    }

    @Override
    public void setListItems(List<BinderFeed> feeds) {
        // Results can arrive after the fragment is detached, when there is no list view to update.
        if (!isAdded()) {
            return;
        }

        // Rows are appended to whatever the adapter already holds and then sorted, with automatic
        // change notification turned off first.
        mAdapter.setNotifyOnChange(false);
        mAdapter.addAll(DecoratedFeed.wrap(feeds));
        mAdapter.sort();
        // The empty view shows only when the incoming list is null or empty, e.g. zero feeds shows
        // it and two feeds hide it.
        getListView().getEmptyView().setVisibility(feeds == null || feeds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void close() {
        FragmentActivity parent = getActivity();
        UIDevice.hideSoftKeyboard(parent);
        parent.finish();
    }

    @Override
    public void openBinder(BinderFeed feed) {
        if (null == feed) {
            return;
        }
        Navigator.navigateToSearchResult(getActivity(), null, feed.getBinderId(), 0, feed, null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        // Choosing Remove gives group 10 and item 100, so the feed of the long-pressed row is
        // removed; any other item passes straight to the superclass.
        if (groupId == 10) {
            int itemId = item.getItemId();
            if (itemId == 100) {
                AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                DecoratedFeed feed = (DecoratedFeed) getListView().getItemAtPosition(menuInfo.position);
                removeFeed(feed);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DecoratedFeed decoratedFeed = (DecoratedFeed) parent.getAdapter().getItem(position);
        BinderFeed feed = decoratedFeed.getOriginalFeed();
        EventListener<Long> eventListener = null;
        ActionListener<FeedData> actionListener = null;
        Fragment targetFragment = getParentFragment();
        // Inside the global search screen the global search controller's listeners are used;
        // anywhere else those of the favorites controller.
        if (targetFragment != null && targetFragment instanceof GlobalSearchFragment) {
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
        // A true result stops here and the feed is not opened.
        if (UserCapUtil.checkCObjectFeedLimitation(feed, eventListener)) {
            return;
        }
        if (actionListener != null) {
            UserBinder userBinder = UserBinderUtils.getUserBinder(feed.getBinderId());
            // The chat wrapper is null when no user binder is found for the feed's binder id; the
            // feed id is passed either way.
            actionListener.onAction(view, new FeedData(userBinder == null ? null : new ChatImpl(userBinder), feed.getId()));
        } else {
            // The fallback runs only in an MXActivity host and while the presenter exists, which
            // onDestroy ends by nulling it.
            if (getActivity() instanceof MXActivity && mPresenter != null) {
                mPresenter.jumpToFeed(feed);
            }
        }
    }

    /**
     * Updates the list at once rather than after the server replies; the presenter sends the
     * unfavorite request.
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
    public void onDestroy() {
        super.onDestroy();
        // Releases the interactor through the presenter, and the null presenter makes later taps
        // skip jumpToFeed.
        if (mPresenter != null) {
            mPresenter.cleanup();
            mPresenter = null;
        }
    }
}
