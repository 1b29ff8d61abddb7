package com.belrazo.binder.ui.search.global;

import android.os.Handler;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.util.Log;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.FeedData;
import com.belrazo.sdk.common.impl.UserBinderUtils;

/**
 * Keeps the whole click listener rather than copies of its fields, so SignatureOpenTask can later
 * reach the item and the adapter's context through it.
 */
class BinderQueryCallback implements Interactor.Callback<UserBinder> {
    final ResultClickListener clickListener;

    BinderQueryCallback(ResultClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        // A null result means the binder could not be resolved, so the user sees the not-exists
        // dialog and nothing is opened.
        if (userBinder == null) {
            clickListener.adapter.showNotExistsDialog();
            return;
        }
        // Message-like hits and transactions only jump to their place in the binder's feed. Each
        // controller listener is checked for null, as is the controller itself, before every call.
        if ("comment".equals(clickListener.type) || "page_comment".equals(clickListener.type) || "todo_comment".equals(clickListener.type)
                || "reply_comment".equals(clickListener.type) || "transaction".equals(clickListener.type)) {
            if (clickListener.adapter.controller != null && clickListener.adapter.controller.getOpenFeedActionListener() != null) {
                // The feed is built from the binder that UserBinderUtils returns for the board id,
                // not from the userBinder argument. It is positioned at the item's feed sequence,
                // passed as a string.
                UserBinder binderVM = UserBinderUtils.getUserBinder(clickListener.item.getBoardId());
                FeedData feedData = new FeedData(new ChatImpl(binderVM), String.valueOf(clickListener.item.getFeedSequence()));
                clickListener.adapter.controller.getOpenFeedActionListener().onAction(null, feedData);
            }
        } else if ("file".equals(clickListener.type) || "signature".equals(clickListener.type)) {
            if (clickListener.adapter.controller != null && clickListener.adapter.controller.getOpenFeedActionListener() != null) {
                UserBinder binderVM = UserBinderUtils.getUserBinder(clickListener.item.getBoardId());
                FeedData feedData = new FeedData(new ChatImpl(binderVM), String.valueOf(clickListener.item.getFeedSequence()));
                clickListener.adapter.controller.getOpenFeedActionListener().onAction(null, feedData);
            }
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(clickListener.item.getBoardId());
            EntityBase entity = clickListener.item.getEntity();
            if ("signature".equals(clickListener.type)) {
                // The signature viewer starts from a task posted 1000 ms later on a Handler bound
                // to the current thread's Looper, which gives the feed time to open first. Plain
                // files open at once through the file listener, with the entity cast to
                // BinderFile.
                new Handler().postDelayed(new SignatureOpenTask(this, entity, binderObject), 1000);
            } else {
                if (clickListener.adapter.controller != null && clickListener.adapter.controller.getOpenBinderFileListener() != null) {
                    clickListener.adapter.controller.getOpenBinderFileListener().onAction(null, (BinderFile) entity);
                }
            }
        } else if ("todo".equals(clickListener.type)) {
            if (clickListener.adapter.controller != null && clickListener.adapter.controller.getOpenFeedActionListener() != null) {
                UserBinder binderVM = UserBinderUtils.getUserBinder(clickListener.item.getBoardId());
                FeedData feedData = new FeedData(new ChatImpl(binderVM), String.valueOf(clickListener.item.getFeedSequence()));
                clickListener.adapter.controller.getOpenFeedActionListener().onAction(null, feedData);
            }
            if (clickListener.adapter.controller != null && clickListener.adapter.controller.getOpenTodoActionListener() != null) {
                TodoImpl todoVm = new TodoImpl((BinderTodo) clickListener.item.getEntity());
                clickListener.adapter.controller.getOpenTodoActionListener().onAction(null, todoVm);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        // A failed binder query is only logged under the adapter's tag; unlike the meeting path,
        // no dialog is shown.
        Log.e(SearchResultAdapter.LOG_TAG, "errorCode==" + errorCode + " ,message==" + message);
    }
}
