package com.belrazo.binder.ui.search.binder;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.AbsMentionsInteractor;
import com.belrazo.binder.model.interactor.BinderMentionsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSearchInteractor;
import com.belrazo.binder.model.interactor.BinderSearchInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MentionsInteractor;
import com.belrazo.binder.ui.customization.BinderOwnerBranding;
import com.belrazo.binder.ui.eventbus.BinderSearchEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BinderSearchPresenterImpl implements BinderSearchPresenter, MentionsInteractor.OnMentionFeedCallback {

    private final static String logTag = BinderSearchPresenterImpl.class.getSimpleName();
    private BinderSearchView view;
    /**
     * init must run in initialize before loadMentionsCount calls subscribe.
     */
    private AbsMentionsInteractor mentionsInteractor = new BinderMentionsInteractorImpl();
    private BinderSearchInteractor searchInteractor = new BinderSearchInteractorImpl();
    private BinderObject binderObject;
    /**
     * Reset to 0 on each onViewCreate, then set to the subscribed list's size and changed by the
     * created and deleted callbacks.
     */
    private int mentionsCount;
    private Map<String, String> tags;

    /**
     * Package-private, so only code in this package, such as the fragment, creates it.
     */
    BinderSearchPresenterImpl() {

    }

    /**
     * Subscribes to mentions and shows their count.
     */
    private void loadMentionsCount() {
        if (view != null) {
            view.showProgress();
        }
        // The progress indicator shown above is hidden in both the success and the error callback.
        mentionsInteractor.subscribe(new Interactor.Callback<List<BinderFeed>>() {
            @Override
            public void onCompleted(List<BinderFeed> mentionsList) {
                // update mentions count
                if (view != null) {
                    view.hideProgress();
                }
                if (mentionsList != null) {
                    // For example, 4 feeds give a count of 4, and a null list gives 0.
                    mentionsCount = mentionsList.size();
                } else {
                    mentionsCount = 0;
                }
                if (view != null) {
                    view.showMentionsCount(mentionsCount);
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                // On error the count keeps its last value and nothing new is shown.
                Log.i(logTag, "onError(), errorCode={}, message={}", code, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Chooses the org id whose capabilities are fetched. It uses the owner's org when the owner
     * has a non-empty id, otherwise the single org shared by all members, otherwise null. It reads
     * binderObject, so initialize must run first.
     */
    private void loadTodoTabVisibility() {
        String orgId = null;
        BinderMember owner = binderObject.getOwner();
        List<BinderMember> members = null;
        if (owner != null && !StringUtils.isEmpty(owner.getId())) {
            orgId = owner.getOrgId();
        } else {
            // collect the distinct org ids of the members
            List<String> orgIds = new ArrayList<>();
            members = binderObject.getMembers(true);
            if (members != null) {
                for (BinderMember member : members) {
                    String memberOrg = member.getOrgId();
                    // A member with a null org id is counted the same as one with an empty id. For
                    // example, orgs A, null, A give two distinct entries, so orgId stays null; if
                    // every member's org is null, orgId becomes the empty string.
                    if (memberOrg == null) {
                        memberOrg = "";
                    }
                    if (!orgIds.contains(memberOrg)) {
                        orgIds.add(memberOrg);
                    }
                }
            }

            // With no members, or more than one distinct org, orgId stays null.
            if (orgIds.size() == 1) {
                // all members share one org id, use it
                orgId = orgIds.get(0);
            }
        }

        BinderOwnerBranding.fetchOwnerCap(orgId, new Interactor.Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> response) {
                if (response.containsKey("tags")) {
                    // The tags map is also kept in the tags field.
                    Map tagsMap = tags = (Map) response.get("tags");
                    if (tagsMap.containsKey("Show_Todo") && !((String) tagsMap
                            .get("Show_Todo")).equals("1")) {
                        if (view != null) {
                            view.showTodoTab(false);
                        }
                        return;
                    }
                }

                if (view != null) {
                    view.showTodoTab(true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // If the capabilities cannot be fetched, the tab is shown.
                if (view != null) {
                    view.showTodoTab(true);
                }
            }
        });

    }

    @Override
    public void initialize(BinderObject binderObject) {
        this.binderObject = binderObject;
        // The presenter registers itself as the mention-feed callback, so the created, updated and
        // deleted events arrive at the methods at the end of this class.
        mentionsInteractor.init(binderObject, this);
    }

    @Override
    public void cleanup() {
        mentionsInteractor.cleanup();
    }

    @Override
    public void onViewCreate(BinderSearchView view) {
        this.view = view;
        mentionsCount = 0;

        // Both requests start one after the other without waiting, so their callbacks may arrive
        // in either order.
        loadTodoTabVisibility();

        loadMentionsCount();
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void search(String query) {
        if (view != null) {
            view.showProgress();
        }
        searchInteractor.search(query, binderObject, new BinderSearchInteractor.OnSearchCallback() {
            @Override
            public void onSearchRequestSuccess(List<BinderFeed> arrFeeds, List<BinderPage> arrPages,
                    List<BinderFile> arrFiles, List<BinderTodo> arrTodo,
                    String query) {
                // Results that arrive after the view is detached are dropped entirely, including
                // the progress update.
                if (view != null) {
                    view.hideProgress();

                    // show search result count on tab
                    if (arrFeeds != null) {
                        view.showMessagesResultCount(arrFeeds.size());
                    } else {
                        view.showMessagesResultCount(0);
                    }

                    if (arrPages != null) {
                        view.showPagesResultCount(arrPages.size());
                    } else {
                        view.showPagesResultCount(0);
                    }

                    // Files are counted into the pages tab: this second call replaces the
                    // pages-only count, so 3 pages and 2 files show 5. With a null file list the
                    // pages-only count stands.
                    if (arrFiles != null) {
                        if (arrPages != null) {
                            view.showPagesResultCount(arrPages.size() + arrFiles.size());
                        } else {
                            view.showPagesResultCount(arrFiles.size());
                        }
                    }

                    if (arrTodo != null) {
                        view.showTodoResultCount(arrTodo.size());
                    } else {
                        view.showTodoResultCount(0);
                    }
                }
            }

            @Override
            public void onSearchRequestFailed(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });

        // Post the search event on the bus.
        BinderSearchEvent event = new BinderSearchEvent(query);
        BusProvider.getInstance().post(event);
    }

    @Override
    public void onMentionFeedsDeleted(List<BinderFeed> mentions) {
        if (mentions != null) {
            // For example, a count of 5 with two deleted mentions becomes 3.
            mentionsCount -= mentions.size();
        }
        if (view != null) {
            view.showMentionsCount(mentionsCount);
        }
    }

    @Override
    public void onMentionFeedsUpdated(List<BinderFeed> arrFeeds) {
        // skip
    }

    @Override
    public void onMentionFeedsCreated(List<BinderFeed> mentions) {
        // update mentions count
        if (mentions != null) {
            // For example, a count of 3 with two new mentions becomes 5.
            mentionsCount += mentions.size();
        }
        if (view != null) {
            view.showMentionsCount(mentionsCount);
        }
    }
}
