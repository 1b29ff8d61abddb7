/*
 * Backs the position comment details screen by working through a page interactor for the page that
 * holds the base comment. The interactor is created and subscribed to position comments when the
 * view is created, and is cleaned up and dropped when the view is destroyed; each comment
 * operation does nothing while it is null. Of the page callbacks, only page deletion (close the
 * view) and position comment updates (refresh the base object) act. Updating the position comment
 * refreshes the view's items and deleting it closes the view, while the page comment operations
 * and comment creation only log their outcome.
 */
package com.belrazo.binder.ui.flow.position;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.util.Log;

import java.util.List;

public class PositionFlowDetailsPresenterImpl extends AbsFlowDetailsPresenter<PositionFlowDetailsView, BinderPositionComment> {
    private static final String LOG_TAG = PositionFlowDetailsPresenterImpl.class.getSimpleName();
    /**
     * Null until initPageInteractor runs with a page, and null again after onViewDestroy; every
     * operation checks it first.
     */
    private PageProfileInteractor pageInteractor;

    private void initPageInteractor(BinderPage page) {
        // The interactor is built only once and only for a non-null page. A call while one already
        // exists changes nothing.
        if (pageInteractor == null && page != null) {
            pageInteractor = new PageProfileInteractorImpl();
            pageInteractor.init(page, new PageProfileInteractor.OnBinderPageCallback() {
                @Override
                public void onPageElementsCreated(List<BinderPageElement> list) {

                }

                @Override
                public void onPageElementsUpdated(List<BinderPageElement> list) {

                }

                @Override
                public void onPageElementsDeleted(List<BinderPageElement> list) {

                }

                @Override
                public void onPageUpdated() {

                }

                @Override
                public void onPageVectorUpdated() {

                }

                @Override
                public void onPageDeleted() {
                    // The page holding this comment is gone, so the screen closes, if a view is
                    // attached.
                    if (mView != null) {
                        mView.onClose();
                    }
                }

                @Override
                public void onPageCommentsCreated(List<BinderComment> list) {

                }

                @Override
                public void onPageCommentsUpdated(List<BinderComment> list) {

                }

                @Override
                public void onPageCommentsDeleted(List<BinderComment> list) {

                }

                @Override
                public void onPositionCommentsCreated(List<BinderPositionComment> list) {

                }

                @Override
                public void onPositionCommentsUpdated(List<BinderPositionComment> list) {
                    if (mView != null) {
                        // The list contents are not read; any update to position comments makes
                        // the view refresh its base object.
                        mView.notifyBaseObjectUpdate();
                    }
                }

                @Override
                public void onPositionCommentsDeleted(List<BinderPositionComment> list) {

                }


                @Override
                public void onPageActivitiesCreated(List<BinderFeed> list) {

                }

                @Override
                public void onPageActivitiesUpdated(List<BinderFeed> list) {

                }

                @Override
                public void onPageActivitiesDeleted(List<BinderFeed> list) {

                }


            });
            // Subscription starts only after init has given the interactor its page and callback.
            pageInteractor.subscribePositionComments(null);
        }
    }


    @Override
    public void onViewCreate(PositionFlowDetailsView view) {
        super.onViewCreate(view);
        // mBaseObject is dereferenced without a check, so it must be set before the view is
        // created.
        mView = view;
        initPageInteractor(mBaseObject.getPage());
    }

    @Override
    public void onViewDestroy() {
        super.onViewDestroy();
        if (pageInteractor != null) {
            // Nulling the field after cleanup lets a later onViewCreate build a fresh interactor,
            // since initPageInteractor only builds when the field is null.
            pageInteractor.cleanup();
            pageInteractor = null;
        }
    }

    @Override
    public void sendTextMessage(String msg, List<String> mentionedUserIds) {
        if (pageInteractor != null) {
            // The new comment is attached to mBaseObject; its outcome is only logged, and the view
            // is not told here.
            pageInteractor.createComment(msg, mentionedUserIds, null, 0, mBaseObject, new Interactor.Callback<BinderComment>() {
                @Override
                public void onCompleted(BinderComment binderComment) {
                    Log.i(LOG_TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }


    public void updatePositionComment(String text) {
        // Without a base object there is nothing to update, so only a warning is logged.
        if (mBaseObject == null) {
            Log.w(LOG_TAG, "updatePositionComment: no base object!");
            return;
        }
        if (pageInteractor != null) {
            // No mention list is passed for a position comment. On success the view refreshes its
            // items with a null argument.
            pageInteractor.updateComment(mBaseObject, text, null, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (mView != null) {
                        mView.notifyItemsUpdated(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "updateComment - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    public void deletePositionComment() {
        if (mBaseObject == null) {
            Log.w(LOG_TAG, "deletePositionComment: no base object!");
            return;
        }
        if (pageInteractor != null) {
            // On success the view closes, because the comment it shows no longer exists.
            pageInteractor.deleteComment((BinderComment) mBaseObject, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (mView != null) {
                        mView.onClose();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    protected void deletePageComment(BinderFeed binderFeed) {
        // A null feed or a feed without a page comment returns quietly, with no log.
        if (binderFeed == null) return;
        BinderComment pageComment = binderFeed.getPageComment();
        if (pageComment == null) return;
        if (pageInteractor != null) {
            pageInteractor.deleteComment(pageComment, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(LOG_TAG, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    public void updatePageComment(BinderFeed binderFeed, String newText, List<String> newMentionedContacts) {
        if (binderFeed == null) return;
        BinderComment comment = binderFeed.getPageComment();
        if (comment == null) return;
        if (pageInteractor != null) {
            // Unlike the position comment update, this passes the new mention list along with the
            // text.
            pageInteractor.updateComment(comment, newText, newMentionedContacts, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(LOG_TAG, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(LOG_TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
