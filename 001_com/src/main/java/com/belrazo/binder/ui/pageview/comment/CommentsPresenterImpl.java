/*
 * Connects the comments view to a page-profile interactor for one binder and one page at a time.
 * initialize creates the interactor and stores the binder, onViewCreate attaches the view and
 * pushes the binder's members, and reload subscribes to a page and loads its activity feeds into
 * the view. Later activity changes arrive through the interactor callbacks and are forwarded to
 * the view, while comment and page-element callbacks do nothing. Comment actions go straight to
 * the interactor and their results are only logged, except a sent voice comment, which is reported
 * to the view. onViewDestroy detaches the view and releases the interactor, binder and page.
 */
package com.belrazo.binder.ui.pageview.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.util.Log;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CommentsPresenterImpl implements PageProfileInteractor.OnBinderPageCallback, CommentsPresenter {
    private static final String TAG = CommentsPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize and nulled by cleanup; the comment action methods do nothing while it
     * is null.
     */
    private PageProfileInteractor interactor;
    private CommentsView commentsView;

    private BinderObject binder;
    /**
     * Page currently subscribed; reload compares against it to avoid resubscribing to the same
     * page.
     */
    private BinderPage page;

    @Override
    public void initialize(BinderObject binder) {
        this.interactor = new PageProfileInteractorImpl();
        this.binder = binder;
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        binder = null;
        page = null;
    }

    @Override
    public void onViewCreate(CommentsView view) {
        commentsView = view;
        // Members are pushed only if initialize has already supplied the binder.
        if (commentsView != null && binder != null) {
            commentsView.refreshBinderMembers(binder.getMembers());
        }
    }

    @Override
    public void onViewDestroy() {
        // The view is cleared before cleanup so callbacks arriving afterwards skip it.
        commentsView = null;
        cleanup();
    }

    @Override
    public void reload(BinderPage page) {
        // A different page, by equals, drops the old subscription and subscribes to the new page;
        // reloading the same page keeps the subscription. The interactor is used here without a
        // null check, so initialize must have run first.
        if (!page.equals(this.page)) {
            this.page = page;
            interactor.cleanup();
            interactor.init(this.page, this);
            interactor.subscribe();
        }

        // Activity feeds are requested on every reload, passing the flag from
        // BinderPageUtil.isFirstPage. The full list replaces the view's items, and errors are
        // ignored.
        interactor.subscribeActivities(BinderPageUtil.isFirstPage(page), new Interactor.Callback<List<BinderFeed>>() {
            @Override
            public void onCompleted(List<BinderFeed> feeds) {
                if (commentsView != null) {
                    commentsView.setListItemsByFeeds(feeds);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public void reload() {
        // Reloads the stored page, which re-requests activities without resubscribing.
        reload(page);
    }

    @Override
    public void deleteComment(BinderComment binderComment) {
        if (interactor != null) {
            Interactor.Callback<Void> callback = new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            };

            interactor.deleteComment(binderComment, callback);
        }
    }

    @Override
    public void sendComment(String msg) {
        if (interactor != null) {
            Interactor.Callback<BinderComment> callback = new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment response) {
                    Log.i(TAG, "createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "createComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            };

            // Text-only comment: the other media arguments are null and the duration is 0.
            interactor.createComment(msg, null, null, 0L, callback);
        }
    }

    @Override
    public void modifyComment(BinderComment item, String newText) {
        // A null comment or empty text is rejected with a warning before the interactor is
        // touched.
        if (item == null) {
            Log.w(TAG, "<comment> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(newText)) {
            Log.w(TAG, "<newText> cannot be empty!");
            return;
        }

        if (interactor != null) {
            Interactor.Callback<Void> callback = new Interactor.Callback<Void>() {

                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "updateComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "updateComment(), errorCode={}, message={}", errorCode, errorMsg);

                }
            };

            interactor.updateComment(item, newText, null, callback);
        }
    }

    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {
    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {
    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {
    }

    @Override
    public void onPageUpdated() {
    }

    @Override
    public void onPageVectorUpdated() {
    }

    @Override
    public void onPageDeleted() {
    }

    /**
     * Comment change callbacks are ignored; this presenter updates the list only from activity
     * feeds.
     */
    @Override
    public void onPageCommentsCreated(List<BinderComment> comments) {
    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> comments) {
    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> comments) {
    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> activities) {
        // Incremental activity changes from the subscription are passed to the view as they
        // arrive.
        if (commentsView != null) {
            commentsView.notifyItemsAdded(activities);
        }
    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> activities) {
        if (commentsView != null) {
            commentsView.notifyItemsUpdated(activities);
        }
    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> activities) {
        if (commentsView != null) {
            commentsView.notifyItemsDeleted(activities);
        }
    }

    @Override
    public void sendVoiceComment(String audioRecordPath, long mediaDuration) {
        if (interactor != null) {
            Interactor.Callback<BinderComment> callback = new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment response) {
                    Log.i(TAG, "sendVoiceComment(), completed.");
                    if (commentsView != null) {
                        commentsView.onSendVoiceMessageSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "sendVoiceComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            };

            // Voice comment: no text, the recorded file path and its duration. Only success is
            // reported to the view.
            interactor.createComment(null, null, audioRecordPath, mediaDuration, callback);
        }
    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> binderPositionCommentList) {
    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> binderPositionCommentList) {
    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> binderPositionCommentList) {
    }
}
