package com.belrazo.binder.ui.search.binder;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.search.AbsSearchResultsFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.SearchResult;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.ChatSearchControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class SearchResultFragment extends AbsSearchResultsFragment implements AdapterView.OnItemClickListener,ResultView {
    /**
     * Set only in onViewCreated; the failure callback and subclass callbacks read it, so they rely
     * on the view having been created first.
     */
    protected SearchResultsAdapter mAdapter;
    /**
     * Stays null when no binder argument was given; openFeed and openTodo then take their
     * bus-event path.
     */
    private ChatSearchControllerImpl chatSearchController;

    private static final String TAG = SearchResultFragment.class.getSimpleName();
    private SearchResultPresenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the subscription spans the fragment's
        // whole lifetime.
        BusProvider.getInstance().register(this);
        BinderObject binder = null;
        Bundle args = this.getArguments();
        if (args != null) {
            // Only a BinderObjectVO payload yields a binder; a missing argument or any other type
            // leaves binder null, and the presenter is still built with that null.
            Object value = Parcels.unwrap(args.getParcelable("entity"));
            if (value instanceof BinderObjectVO) {
                binder = ((BinderObjectVO)value).toBinderObject();
            }
        }
        this.presenter = new SearchResultPresenterImpl(binder);
        // initialize has to run before onViewCreated calls onViewCreate, because it creates the
        // interactor that every search goes through.
        this.presenter.initialize(null);

        if (binder != null) {
            // The cast assumes the object stored under this binder id and key is a
            // ChatSearchControllerImpl.
            this.chatSearchController = (ChatSearchControllerImpl) ActionListenerManager.getInstance()
                    .getObject((binder.getUserBinder().getBinderId()), "ChatSearchController");
        }
    }

    @Override
    public void onDestroy() {
        // cleanup clears the presenter's stored keyword and unregisters it from the bus; the
        // fragment then unregisters itself.
        if (presenter != null) {
            presenter.cleanup();
        }
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        mAdapter = new SearchResultsAdapter(getActivity());

        getListView().setOnItemClickListener(this);
        getListView().setAdapter(mAdapter);

        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files, List<BinderTodo> todos, BinderObject binder, String keyword, boolean isSyncToServer) {

    }

    @Override
    public void onBinderSearchRequestFailed(int code, String message,BinderObject binder,String keyword) {
        // The binder's row, when found, is marked ItemLoaded; the progress bar is hidden whether
        // or not a row matched.
        SearchResult searchItem = searchBinderItemWithBoard(binder);
        if (searchItem != null) {
            searchItem.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            mAdapter.notifyDataSetChanged();
        }
        mPbLoading.setVisibility(View.GONE);
    }

    /**
     * Linear scan of the adapter's binder section for a row whose itemObject is a BinderObject
     * equal to the given binder. Returns null when nothing matches, which callers treat as nothing
     * to update.
     */
    protected SearchResult searchBinderItemWithBoard(BinderObject binder) {
        List<SearchResult> binders = mAdapter.getBindersSection();
        for (SearchResult item : binders) {
            if ( item.itemObject instanceof BinderObject) {
                if (binder.equals(item.itemObject)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onListItemClick(getListView(), view, position, id);
        SearchResult item = mAdapter.getItem(position);
        SearchResult parentItem = null;
        switch (item.itemType) {
            case ItemBinderFeed:
                BinderFeed feed = (BinderFeed) item.itemObject;

                EventListener<Long> eventListener = null;
                if (this.chatSearchController != null) {
                    eventListener = this.chatSearchController.getMessageHistoryBeyondPermissionEventListener();
                }
                // A true result consumes the tap and the feed is not opened; the controller's
                // listener, if any, is passed to the check.
                if (UserCapUtil.checkCObjectFeedLimitation(feed, eventListener)) {
                    return;
                }
                openFeed(feed);
                break;
            case ItemBinderPage:
                // Page and file rows take their binder from the parent row's itemObject; openPage
                // and openFile log and return when that binder is null.
                parentItem = item.parent;
                BinderPage page = (BinderPage) item.itemObject;
                openPage((BinderObject) parentItem.itemObject, page);
                break;
            case ItemBinderFile:
                parentItem = item.parent;
                BinderFile file = (BinderFile)item.itemObject;
                openFile((BinderObject) parentItem.itemObject,file);
                break;
            case ItemBinderTodo:
                BinderTodo todo = (BinderTodo) item.itemObject;
                openTodo(todo);
                break;
            default:
                break;
        }
    }

    private void openFeed(BinderFeed feed) {
        // The controller's listener takes precedence; without it the search activity closes and a
        // scroll-to-feed event carrying the feed goes out on the bus.
        if (this.chatSearchController != null && this.chatSearchController.getOpenFeedActionListener() != null) {
            UserBinder userBinder = null;

            // The user binder is resolved from the feed's binder id and wrapped, together with the
            // feed id, as the listener's payload.
            userBinder = UserBinderUtils.getUserBinder(feed.getBinderId());

            this.chatSearchController.getOpenFeedActionListener().onAction(null, new FeedData(new ChatImpl(userBinder), feed.getId()));
        } else {
            finishSearch();
            ActionEvent evt = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
            BusProvider.getInstance().post(evt);
        }
    }

    private void openTodo(BinderTodo todo) {
        if (this.chatSearchController != null && this.chatSearchController.getOpenTodoActionListener() != null) {
            this.chatSearchController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
        } else {
            finishSearch();
            ActionEvent evt = new ActionEvent(todo, ActionEvent.ACTION_SWITCH_TO_TODO);
            BusProvider.getInstance().post(evt);
        }
    }

	// Open binder and locate page
    private void openPage(BinderObject binder, BinderPage page) {
        if (binder == null) {
            Log.w(TAG, "openBinderToPage(), binder is null");
            return;
        }

		// Navigation starts before the search activity is finished, so getActivity is still
		// available for it.
		Navigator.navigateToPageView(getActivity(), binder, page);
		finishSearch();
	}

    private void openFile(BinderObject binder, BinderFile file) {
        if (binder == null) {
            Log.w(TAG, "openFileToPage(), binder is null");
            return;
        }
       
        // Files use the same page-view navigation as pages, with the file as the target.
        Navigator.navigateToPageView(getActivity(), binder, file);
        finishSearch();
    }

	private void finishSearch() {
        // Hides the soft keyboard for the host activity, then finishes that activity.
        FragmentActivity parent = getActivity();
        UIDevice.hideSoftKeyboard(parent);
        parent.finish();	
    }
}
