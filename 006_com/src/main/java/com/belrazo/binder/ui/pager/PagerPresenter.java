/*
 * Presents a binder's pages in a pager view. attachPageTag resets state from the init params and
 * creates the subscribers, attachView stores the view and subscribes to the binder, and loadPages
 * fills the view from one of three sources through a load callback. Listener callbacks from the
 * subscribers and loaders forward add, update, delete and refresh events to the view, each guarded
 * by a null check on view. The view, openedItem and reloadEnabled are read directly by the
 * callback classes in this package, and detach releases every loader and subscriber.
 */
package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Entity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.PageFilter;
import com.belrazo.binder.model.entity.Todo;
import com.belrazo.binder.model.entity.TodoActivity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.model.interactor.FlowLoader;
import com.belrazo.binder.model.interactor.FlowLoaderImpl;
import com.belrazo.binder.model.interactor.PageLoader;
import com.belrazo.binder.model.interactor.PageLoaderImpl;
import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.binder.model.interactor.SubFolderSubscriber;
import com.belrazo.binder.model.interactor.SubFolderSubscriberImpl;
import com.belrazo.binder.model.interactor.Subscriber;
import com.belrazo.binder.model.interactor.SubscriberImpl;
import com.belrazo.binder.todo.TodoListManager;
import com.belrazo.binder.todo.TodoService;
import com.belrazo.util.Log;

import java.util.List;

public class PagerPresenter implements SubFolderSubscriber.Listener, FlowLoader.Listener, FlowLoader.Callback, Subscriber.Listener, PagePresenter {
    static final String TAG = PagerPresenter.class.getSimpleName();
    /**
     * Read directly by PagerReloadCallback. It is null before attachView and after reload(), so
     * every view call checks it first.
     */
    public PagerView view;
    /**
     * PagerReloadCallback swaps a file held here for its first page. loadPages uses it only as a
     * non-null test.
     */
    public Entity openedItem;
    protected Binder binder;
    protected PageFilter pageFilter;
    /* package */ boolean reloadEnabled = true;
    private Flow flow;
    private Todo todo;
    private FlowLoader flowLoader;
    private TodoService todoLoader;
    private Subscriber subscriber;
    private SubFolderSubscriber subFolderSubscriber;
    private PageLoader pageLoader;

    /**
     * Must run before attachView and subscribeSubFolders, which use binder and the two subscribers
     * created here. Existing loaders are kept and are cleared only by detach.
     */
    @Override
    public void attachPageTag(final PagerInitParams value) {
        Log.w(TAG, "initialize value=" + value);
        binder = value.getRoot();
        pageFilter = null;
        openedItem = null;
        replaceWithFirstPage();
        flow = null;
        todo = null;

        subscriber = new SubscriberImpl();
        subscriber.setListener(PagerPresenter.this);
        subFolderSubscriber = new SubFolderSubscriberImpl();
        subFolderSubscriber.init(binder, null, null);
    }

    /**
     * If openedItem is a file, switch openedItem to its first page
     */
    final void replaceWithFirstPage() {
        // A file with no first page stays as openedItem, and any other entity is left as it is.
        PageEntity firstPage;
        if (openedItem instanceof FileEntity
                && (firstPage = ((FileEntity) openedItem).getFirstPage()) != null) {
            openedItem = firstPage;
        }
    }

    /**
     * Each member is released and nulled, so a later loadPages recreates its loader lazily.
     * attachView and subscribeSubFolders need attachPageTag again.
     */
    @Override
    public void detach() {
        Log.w(TAG, "cleanup");
        if (pageLoader != null) {
            pageLoader.release();
            pageLoader = null;
        }
        if (flowLoader != null) {
            flowLoader.release();
            flowLoader = null;
        }
        if (subFolderSubscriber != null) {
            subFolderSubscriber.release();
            subFolderSubscriber = null;
        }
        if (subscriber != null) {
            subscriber.release();
            subscriber = null;
        }
        if (todoLoader != null) {
            todoLoader.release();
            todoLoader = null;
        }
    }

    /**
     * Subscribes only when the binder id is non-empty. Events then reach this object, which
     * attachPageTag set as the subscriber's listener.
     */
    @Override
    public void attachView(PagerView view) {
        this.view = view;
        if (!TextUtils.isEmpty(binder.getId())) {
            subscriber.subscribe(binder.getId(), null);
        }
    }

    /**
     * Only drops the view reference and reloads nothing. Later events are ignored until attachView
     * runs again.
     */
    @Override
    public final void reload() {
        view = null;
    }

    @Override
    public void loadPages(final ResourceLoader.LoadCallback<List<Entity>> callback) {
        Log.i(TAG, "reload: mReload={}, mFlow={}", reloadEnabled, flow);
        if (!reloadEnabled) return;
        if (flow != null) {
            Log.i(TAG, "reload: show flow attachments");
            if (flowLoader == null) {
                flowLoader = new FlowLoaderImpl();
            }
            flowLoader.load(flow, this, this, null, null);
            // The flow's feeds are fetched only after the flow load completes, and
            // SubFolderCallbackWrapper turns them into entities for callback.
            flowLoader.setCallback(new ResourceLoader.LoadCallback() {
                @Override
                public void onCompleted(Object response) {
                    // detach may have released and nulled flowLoader before this completion
                    // arrives.
                    if (flowLoader != null) {
                        flowLoader.loadFeeds(new SubFolderCallbackWrapper(PagerPresenter.this, callback));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else if (todo != null) {
            Log.i(TAG, "reload: show todo attachments");
            if (todoLoader == null) {
                todoLoader = new TodoListManager();
            }

            todoLoader.load(todo, new TodoService.TodoCallback() {
                @Override
                public void onLoaded(List<TodoActivity> activities) {
                    feedsDeleted(activities);
                }
            });
            todoLoader.setFilter(null);
            todoLoader.setCallback(new ReloadCallbackWrapper(PagerPresenter.this, callback));
        } else if (openedItem != null) {
            Log.i(TAG, "reload: show normal pages");
            // The binder is passed only on creation, so a new binder from attachPageTag reaches
            // the loader only after detach has cleared it.
            if (pageLoader == null) {
                pageLoader = new PageLoaderImpl();
                pageLoader.init(binder, PagerPresenter.this);
            }
            pageLoader.load(pageFilter, callback);
        } else {
            Log.w(TAG, "reload: no opened page!");
        }
    }

    /**
     * addedArray must not be null. An activity of a recognised type adds items unless it was
     * created by the current user. For example, type 643 falls in the first flow range and is
     * checked with isFlowCreatedByMe, while type 650 is ignored.
     */
    @Override
    public final void feedsAdded(List<TodoActivity> addedArray) {
        if (!addedArray.isEmpty()) {
            for (TodoActivity activity : addedArray) {
                int type = activity.getType();
                if (type == 606) {
                    // todo feed
                    if (view != null
                            && !activity.isCreatedByMe()) {
                        view.addItems();
                    }
                } else if ((type >= 640 && type <= 647) || (type >= 720 && type <= 726)) {
                    // flow feeds
                    if (view != null
                            && !activity.isFlowCreatedByMe()) {
                        view.addItems();
                    }
                }
            }
        }
    }

    /**
     * Unlike feedsAdded, this accepts null. Items are removed once per activity that is the user's
     * own or whose reference is hidden.
     */
    @Override
    public final void feedsDeleted(List<TodoActivity> deletedArray) {
        if (deletedArray != null
                && !deletedArray.isEmpty()) {
            for (TodoActivity activity : deletedArray) {
                int type = activity.getType();
                if (type == 606) {
                    // todo feed
                    if (view != null) {
                        if (activity.isCreatedByMe()
                                || isHidden(activity)) {
                            view.removeItems();
                        }
                    }
                } else if ((type >= 640 && type <= 647) || (type >= 720 && type <= 726)) {
                    // flow feeds
                    if (view != null) {
                        if (activity.isFlowCreatedByMe()
                                || isHidden(activity)) {
                            view.removeItems();
                        }
                    }
                }
            }
        }
    }

    private static boolean isHidden(TodoActivity todoActivity) {
        TodoReference todoReference = todoActivity.getTodoReference();
        if (todoReference != null) {
            return todoReference.isHidden();
        } else {
            FlowReference flowReference = todoActivity.getFlowReference();
            if (flowReference != null) {
                return flowReference.isHidden();
            }
        }
        return false;
    }

    /**
     * Fails after detach because subFolderSubscriber is then null. The subscription result is only
     * logged, and the reloaded pages reach the view through PagerReloadCallback.
     */
    @Override
    public final void subscribeSubFolders() {
        if (!reloadEnabled) return;
        subFolderSubscriber.subscribe(null, new ResourceLoader.LoadCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, message);
            }
        });

        loadPages(new PagerReloadCallback(PagerPresenter.this));
    }

    /**
     * These listener methods only forward to the view: updates pass on the changed list, while
     * adds and removes just signal the view.
     */
    @Override
    public final void filesAdded(List<FileEntity> files) {
        if (view != null)
            view.addItems();
    }

    @Override
    public final void filesUpdated(List<FileEntity> files) {
        if (view != null)
            view.updateItems(files);
    }

    @Override
    public final void filesDeleted(List<FileEntity> files) {
        if (view != null)
            view.removeItems();
    }

    @Override
    public final void onFlowChanged() {
        if (view != null)
            view.refresh();
    }

    @Override
    public final void pagesAdded(List<PageEntity> pages) {
        if (view != null)
            view.addItems();
    }

    @Override
    public final void pagesUpdated(List<PageEntity> pages) {
        if (view != null)
            view.updateItems(pages);
    }

    @Override
    public final void pagesDeleted(List<PageEntity> pages) {
        if (view != null)
            view.removeItems();
    }

    @Override
    public final void onFlowRefreshed() {
        if (view != null)
            view.refresh();
    }
}
