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

public class SearchResultFragment extends AbsSearchResultsFragment implements ResultView, AdapterView.OnItemClickListener {

    private static final String TAG = SearchResultFragment.class.getSimpleName();

    /**
     * Created in onCreate and cleaned up in onDestroy; it stays null-checked because onViewCreated
     * and onDestroy test it.
     */
    private SearchResultPresenter presenter;
    /**
     * Looked up only when a binder came in the arguments, so it is null otherwise and every use
     * checks for that.
     */
    private ChatSearchControllerImpl searchController;

    /**
     * Built in onViewCreated, so it is null until the view exists.
     */
    protected SearchResultsAdapter mAdapter;

    private void openFeed(BinderFeed feed) {
        // When the host has set an open-feed listener, the feed goes to it wrapped as FeedData,
        // and this activity stays open.
        if (searchController != null && searchController.getOpenFeedActionListener() != null) {
            UserBinder userBinder = UserBinderUtils.getUserBinder(feed.getBinderId());
            searchController.getOpenFeedActionListener().onAction(null,
                    new FeedData(new ChatImpl(userBinder), feed.getId()));
            return;
        }
        // Fallback path: the search screen closes first, then the bus event asks another screen to
        // scroll to this feed.
        finishActivity();
        ActionEvent event = new ActionEvent(feed, ActionEvent.ACTION_SCROLL_TO_FEED);
        BusProvider.getInstance().post(event);
    }

    private void openTodo(BinderTodo todo) {
        if (searchController != null && searchController.getOpenTodoActionListener() != null) {
            searchController.getOpenTodoActionListener().onAction(null, new TodoImpl(todo));
            return;
        }
        finishActivity();
        ActionEvent event = new ActionEvent(todo, ActionEvent.ACTION_SWITCH_TO_TODO);
        BusProvider.getInstance().post(event);
    }

    private void openPageInBinder(BinderObject binderObject, BinderPage page) {
        // A page row whose parent item holds no binder is only logged and ignored.
        if (binderObject == null) {
            Log.w(TAG, "openBinderToPage(), binder is null");
            return;
        }

        // Navigation runs before finishActivity so that getActivity still gives the context the
        // navigator needs.
        Navigator.navigateToPageView(getActivity(), binderObject, page);
        finishActivity();
    }

    private void openFileInBinder(BinderObject binderObject, BinderFile file) {
        if (binderObject == null) {
            Log.w(TAG, "openFileToPage(), binder is null");
            return;
        }

        Navigator.navigateToPageView(getActivity(), binderObject, file);
        finishActivity();
    }

    private void finishActivity() {
        FragmentActivity parent = getActivity();
        // The keyboard is hidden against the still-running activity before it is told to finish.
        UIDevice.hideSoftKeyboard(parent);
        parent.finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        BinderObject binderObject = null;
        Bundle args = getArguments();
        Object entity = null;
        // The entity argument is a Parceler-wrapped value, and only a BinderObjectVO is used. With
        // a missing argument or any other type, binderObject stays null and the presenter gets
        // null.
        if (args != null && ((entity = Parcels.unwrap(args.getParcelable("entity"))) instanceof BinderObjectVO)) {
            binderObject = ((BinderObjectVO) entity).toBinderObject();
        }
        presenter = new SearchResultPresenterImpl(binderObject);
        // initialize must run before any search, because it creates the presenter's interactor and
        // subscribes it to search events.
        presenter.initialize(null);
        if (binderObject != null) {
            searchController = (ChatSearchControllerImpl) ActionListenerManager.getInstance()
                    .getObject(binderObject.getUserBinder().getBinderId(), "ChatSearchController");
        }
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
        }
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before presenter.onViewCreate. That call can rerun a saved search
        // at once, and the failure callback writes to mAdapter.
        mAdapter = new SearchResultsAdapter(getActivity());
        this.getListView().setOnItemClickListener(this);
        this.getListView().setAdapter(mAdapter);

        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onBinderSearchRequestSuccess(List<BinderFeed> feedItems, List<BinderPage> pageItems, List<BinderFile> fileItems,
            List<BinderTodo> todoItems, BinderObject binderObject, String searchString, boolean completed) {
    }

    @Override
    public void onBinderSearchRequestFailed(int errorCode, String errorMsg, BinderObject binderObject, String searchString) {
        // The failed binder's row is marked loaded so it stops showing as pending, and the list is
        // redrawn.
        SearchResult sr = searchBinderItemWithBoard(binderObject);
        if (sr != null) {
            sr.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
            mAdapter.notifyDataSetChanged();
        }
        // mPbLoading is the progress bar from the base fragment; it is hidden whether or not a
        // matching row was found.
        mPbLoading.setVisibility(View.GONE);
    }

    /**
     * Scans the adapter's binder section in order and returns the first row whose item is a
     * BinderObject equal to the given one, or null when none matches.
     */
    protected SearchResult searchBinderItemWithBoard(BinderObject binderObject) {
        List<SearchResult> list = mAdapter.getBindersSection();
        for (SearchResult bsr : list) {
            if (bsr.itemObject instanceof BinderObject && binderObject.equals(bsr.itemObject)) {
                return bsr;
            }
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The base class's list-click handling runs first, before this type-specific handling.
        super.onListItemClick(this.getListView(), view, pos, id);

        SearchResult item = mAdapter.getItem(pos);
        switch (item.itemType) {
        case ItemBinderFeed:
            BinderFeed feed = (BinderFeed) item.itemObject;
            EventListener eventListener = null;
            if (null != searchController) {
                eventListener = searchController.getMessageHistoryBeyondPermissionEventListener();
            }
            // When the feed limitation check returns true, the tap is dropped and nothing opens.
            // The controller's listener, which may be null, is passed along to it.
            if (UserCapUtil.checkCObjectFeedLimitation(feed, eventListener)) {
                return;
            }
            openFeed(feed);
            break;
        case ItemBinderPage:
            // Page and file rows carry their binder on the parent row, not on the row itself.
            BinderObject binder = (BinderObject) item.parent.itemObject;
            BinderPage page = (BinderPage) item.itemObject;
            openPageInBinder(binder, page);
            break;
        case ItemBinderFile:
            binder = (BinderObject) item.parent.itemObject;
            BinderFile file = (BinderFile) item.itemObject;
            openFileInBinder(binder, file);
            break;
        case ItemBinderTodo:
            BinderTodo todo = (BinderTodo) item.itemObject;
            openTodo(todo);
            break;
        default:
            break;
        }
    }
}
