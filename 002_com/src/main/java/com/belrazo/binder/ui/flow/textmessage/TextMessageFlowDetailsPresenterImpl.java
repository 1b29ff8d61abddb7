/*
 * Presenter for a text-message flow detail screen that keeps one feed and reacts to feed events
 * and bus actions on its behalf. When feeds are updated or deleted, it matches their ids against
 * the stored feed and tells the view to refresh or close. It also listens for copy-chat actions
 * and forwards the copied text into another binder through interactors made for that target.
 * Comment deletion, web-app token creation and bot postbacks go through the inherited feeds
 * interactor or a task, with progress shown around them; cleanup drops the stored feed.
 */
package com.belrazo.binder.ui.flow.textmessage;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.chat.BotPostBackTask;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.flow.AbsFlowDetailsPresenter;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

public class TextMessageFlowDetailsPresenterImpl extends
        AbsFlowDetailsPresenter<TextMessageFlowDetailsView, BinderComment> {
    static final String logTag = TextMessageFlowDetailsPresenterImpl.class.getSimpleName();
    /**
     * The feed whose id is matched in onBinderFeedsDeleted and onBinderFeedsUpdated; it stays null
     * until setFeed is called and again after cleanup, and while null both callbacks return at
     * once.
     */
    private BinderFeed feed;

    protected void setFeed(BinderFeed aFeed) {
        feed = aFeed;
    }

    @Override
    public void onBinderLoadSuccess(boolean autoSubscribe) {
        super.onBinderLoadSuccess(autoSubscribe);
    }

    /**
     * When no feeds interactor exists, this only logs a warning and subscribes to nothing.
     */
    public void subscribeFeeds() {
        if (mBinderFeedsInteractor != null) {
            mBinderFeedsInteractor.subscribeAllFeeds(null);
        } else {
            Log.w(logTag, "subscribeFeeds: no base object!");
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        feed = null;
    }

    @Override
    public void onBinderFeedsCreated(List<BinderFeed> createdBinderFeedList) {
        // ignore
    }

    @Override
    public void onBinderFeedsDeleted(List<BinderFeed> updatedBinderFeedList) {
        if (updatedBinderFeedList == null || feed == null) {
            return;
        }

        // The loop does not stop at the first match, so a list holding the stored id twice
        // notifies the view twice; TextUtils.equals also treats two null ids as equal.
        for(BinderFeed updatedFeed: updatedBinderFeedList) {
            if (TextUtils.equals(updatedFeed.getId(), feed.getId())
                && mView != null) {
                mView.notifyBaseObjectDelete();
            }
        }
    }

    @Override
    public void onBinderFeedsUpdated(List<BinderFeed> updatedBinderFeedList) {
        if (updatedBinderFeedList == null || feed == null) {
            return;
        }

        for(BinderFeed updatedFeed: updatedBinderFeedList) {
            if (TextUtils.equals(updatedFeed.getId(), feed.getId())
                && mView != null) {
                mView.notifyBaseObjectUpdate();
            }
        }
    }

    @Override
    public void onBinderTooManyFeeds() {
        Log.d(logTag, "onBinderTooManyFeeds()");
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Otto hands every ActionEvent to this subscriber, so any event id other than copy-chat is
        // ignored here.
        if(event.getId() != ActionEvent.ACTION_FLOW_COPY_CHAT_TO) {
            return;
        }

        // The source is cast to UserBinder and the tag to Bundle, and the text comes from key
        // "data"; a null bundle or empty text returns before any interactor is created.
        UserBinder binder = (UserBinder) event.getSource();
        Bundle data = (Bundle) event.getTag();
        String text = null;
        if (data != null) {
            text = data.getString("data");
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }

        Log.d(logTag, "chat copy \"{}\" to binder {}:", text, binder.getName());

        // The target object carries only the destination binder id, so the new feeds interactor
        // posts into that binder, not into the one this presenter shows.
        BinderObject targetBinderObject = new BinderObject();
        targetBinderObject.setObjectId(binder.getBinderId());
        BinderInteractor binderInteractor = new BinderInteractorImpl();
        binderInteractor.init(null);
        binderInteractor.load(binder.getBinderId(), null);

        BinderFeedsInteractor targetBinderFeedsInteractor = new BinderFeedsInteractorImpl();
        ((BinderFeedsInteractorImpl)targetBinderFeedsInteractor).init(targetBinderObject, null);
        // Progress is shown before the forward and hidden in both onCompleted and onError.
        showProgress();
        targetBinderFeedsInteractor.forwardTextMessage(text, null, null, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(logTag, "forwardTextMessage errorCode = {}, message = {}", errorCode, errorMsg);
                hideProgress();
            }
        });
        // The binder interactor is cleaned up as soon as the forward has been issued, without
        // waiting for its callbacks.
        binderInteractor.cleanup();
    }

    /**
     * Nothing happens without a base object or a feeds interactor; the result is only logged and
     * the view is not told.
     */
    public void deleteComment() {
        if (mBaseObject == null) {
            return;
        }

        if (mBinderFeedsInteractor != null) {
            mBinderFeedsInteractor.deleteComment(mBaseObject, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(logTag, "deleteComment: success");
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(logTag, "deleteComment: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * On success the returned token is passed to the view for bot auto-link navigation; on error
     * progress is hidden and nothing else is reported.
     */
    public void createWebAppToken(BinderFeed feed) {
        showProgress();
        if (null != mBinderFeedsInteractor) {
            mBinderFeedsInteractor.createWebAppToken(feed, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String token) {
                    hideProgress();
                    if (null != mView) {
                        mView.navigateToBotAutoLink(token);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    hideProgress();
                }
            });
        }
    }

    public void botPostBack(BinderFeed feed, String actionId, String actionPayload, String label, String workerId) {
        showProgress();
        // The task gets the feed, the action fields and the view itself, not this presenter.
        new BotPostBackTask(feed, actionId, actionPayload, label, workerId, mView).execute();
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
