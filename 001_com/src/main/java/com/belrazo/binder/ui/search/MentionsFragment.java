/*
 * Shows the mentions of a user or a binder as a day-grouped expandable list and turns row clicks
 * into navigation. onCreate reads the wrapped entity from the arguments, builds a
 * MentionsPresenterImpl for it and looks up the mentions and global search controllers.
 * onViewCreated attaches a MentionsAdapter to the list and only then hands this view to the
 * presenter, which later pushes grouped data through setListItems. The view is detached from the
 * presenter in onDestroyView, and the presenter is cleaned up in onDestroy. A tapped feed goes to
 * a controller's open-feed listener when one exists; otherwise this fragment opens it itself.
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
import android.widget.ExpandableListView;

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
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

public class MentionsFragment extends MXListFragment
        implements View.OnClickListener, ExpandableListView.OnChildClickListener, SimpleBarConfigurationFactory,
        MentionsView {

    protected MentionsPresenter mPresenter;

    /**
     * Offers one Remove entry with group 10 and item 100; onContextItemSelected matches these
     * exact numbers, so both places must change together.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(10, 100, 0, getString(R.string.Remove));
        }

    };
    protected MentionsAdapter mMentionsAdapter;
    /**
     * True when the argument entity was a user and false for a binder; openFeed uses it to choose
     * between navigating to a search result and scrolling within the binder.
     */
    private boolean isUserEntity;
    protected MentionsControllerImpl mMentionsController;
    protected GlobalSearchControllerImpl mGlobalSearchController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new MentionsPresenterImpl();
        Bundle args = super.getArguments();
        // With no arguments, neither the presenter nor the controllers are set up. With an entity
        // of any other type, the presenter stays uninitialized, so its later subscribe is skipped,
        // but the controllers are still looked up.
        if (args != null) {
            Object value = Parcels.unwrap(args.getParcelable("entity"));
            if (value instanceof UserObjectVO) {
                isUserEntity = true;
                mPresenter.initialize(((UserObjectVO) value).toUserObject());
            } else if (value instanceof BinderObjectVO) {
                isUserEntity = false;
                final BinderObject binderObject = ((BinderObjectVO) value).toBinderObject();
                mPresenter.initialize(binderObject);
            }
            // Controllers are fetched by name from the shared ActionListenerManager; either may
            // come back null, which onChildClick checks.
            mMentionsController = (MentionsControllerImpl) ActionListenerManager.getInstance()
                    .getObject(null, "MentionsController");

            mGlobalSearchController = (GlobalSearchControllerImpl) ActionListenerManager.getInstance()
                    .getObject(
                    null, "GlobalSearchController");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mentioned_me_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty view is registered but hidden right away, so nothing shows while loading;
        // setListItems decides its visibility once data arrives.
        getListView().setEmptyView(view.findViewById(R.id.empty));
        mMentionsAdapter = new MentionsAdapter();
        ((ExpandableListView) getListView()).setAdapter(mMentionsAdapter);
        ((ExpandableListView) getListView()).setGroupIndicator(null);
        ((ExpandableListView) getListView()).setOnChildClickListener(this);
        ((ExpandableListView) getListView())
                .setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    // Consuming every group click stops the list from collapsing a day, which
                    // getGroupView also keeps expanded.
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                            int groupPosition,
                            long id) {
                        return true;
                    }
                });
        getListView().getEmptyView().setVisibility(View.GONE);

        // The adapter is attached before the presenter gets this view, so a setListItems call
        // coming from the presenter finds the adapter in place.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching first means a load that completes after this point finds no view in the
        // presenter and skips updating the list.
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            // Stops the interactor; cleanup also clears it, so a second call does nothing.
            mPresenter.cleanup();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            // This right button is the Close button set up in getBarConfiguration.
            case R.id.btn_right_text:
                UIDevice.destroyAdaptiveUI(getActivity());
                break;

            default:
                break;
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean landscape) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Mentions);
                actionbar.hideLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);

                actionbar.setHeaderbarBackgroundColor(
                        ApplicationDelegate.getColor(R.color.search_action_bar_bg));
                actionbar.setTitleTextColor(Color.WHITE);
                actionbar.setRightButtonTextColor(Color.WHITE);
            }
        };
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        // Only the Remove entry from contextMenuListener (group 10, item 100) is handled; every
        // item still falls through to the superclass result.
        if (groupId == 10) {
            final int id = item.getItemId();
            if (id == 100) {
                final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
                        .getMenuInfo();
                // The packed position from the context menu info is split into the group and child
                // indexes that the adapter uses.
                final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                if (mMentionsAdapter == null) {
                    return super.onContextItemSelected(item);
                }
                final Object child = mMentionsAdapter.getChild(groupPos, childPos);
                if (child instanceof DecoratedFeed) {
                    final DecoratedFeed feed = (DecoratedFeed) child;
                    if (mMentionsAdapter != null) {
                        // Removal changes the map and date list that the adapter shares with the
                        // presenter, so the feed is gone from the presenter's data as well until
                        // its next load rebuilds them. The explicit notify is needed because
                        // remove does not notify.
                        mMentionsAdapter.remove(feed);
                        mMentionsAdapter.notifyDataSetChanged();
                    }

                    feed.getOriginalFeed();
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        // The child is cast and used without a null check, so the clicked position must map to an
        // existing feed.
        final DecoratedFeed feed = (DecoratedFeed) mMentionsAdapter.getChild(groupPosition,
                childPosition);
        final BinderFeed binderFeed = feed.getOriginalFeed();

        EventListener<Long> eventListener = null;
        ActionListener<FeedData> actionListener = null;

        // Listeners come from the global search controller when this fragment is hosted inside
        // GlobalSearchFragment, and from the mentions controller otherwise; either may stay null.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof GlobalSearchFragment) {
            if (mGlobalSearchController != null) {
                eventListener = mGlobalSearchController
                        .getMessageHistoryBeyondPermissionEventListener();
                actionListener = mGlobalSearchController.getOpenFeedActionListener();
            }
        } else {
            if (mMentionsController != null) {
                eventListener = mMentionsController
                        .getMessageHistoryBeyondPermissionEventListener();
                actionListener = mMentionsController.getOpenFeedActionListener();
            }
        }
        // When the feed limitation check, which also receives the beyond-permission listener,
        // returns true, the click is reported as unhandled and nothing opens.
        if (UserCapUtil.checkCObjectFeedLimitation(binderFeed, eventListener)) {
            return false;
        }
        // A controller listener takes over opening the feed. It receives the clicked view and a
        // FeedData holding the feed id and a chat built from the binder found by the feed's binder
        // id, or null if no binder is found.
        if (actionListener != null) {
            final UserBinder userBinder = UserBinderUtils.getUserBinder(binderFeed.getBinderId());
            actionListener.onAction(v, new FeedData(
                    userBinder == null ? null : new ChatImpl(userBinder), binderFeed.getId()));
            return true;
        }

        // Outside an MXActivity, the click is consumed without opening anything.
        if (!(getActivity() instanceof MXActivity)) {
            return true;
        }

        openFeed(binderFeed);

        return true;
    }

    @Override
    public void setListItems(Map<Date, List<DecoratedFeed>> items, List<Date> groups) {
        // The empty view is shown when the map is null or empty; the groups list plays no part in
        // that choice.
        if (mMentionsAdapter != null) {
            mMentionsAdapter.setAllFeeds(items, groups);
        }
        // Set the default empty view
        getListView().getEmptyView().setVisibility(
                (items == null || items.isEmpty()) ? View.VISIBLE : View.GONE);
    }

    /**
     * For a user entity, navigates to the binder's search result for this feed. For a binder
     * entity, closes this screen and posts an ActionEvent with ACTION_SCROLL_TO_FEED carrying the
     * feed on the event bus.
     */
    private void openFeed(BinderFeed binderFeed) {
        final FragmentActivity parent = getActivity();
        if (isUserEntity) {
            Navigator.navigateToSearchResult(parent, null, binderFeed.getBinderId(), 0, binderFeed, null);
        } else {
            hideKeyboardAndFinish();
            final ActionEvent evt = new ActionEvent(binderFeed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(evt);
        }
    }

    /**
     * Hides the keyboard before finishing, while the activity is still present; getActivity must
     * be non-null here.
     */
    private void hideKeyboardAndFinish() {
        final FragmentActivity parent = getActivity();
        UIDevice.hideSoftKeyboard(parent);
        parent.finish();
    }
}
