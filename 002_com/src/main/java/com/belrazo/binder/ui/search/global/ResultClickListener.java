/*
 * Opens a tapped search result. Meeting hits are checked with a meeting query, and every other
 * type goes through a binder query whose outcome BinderQueryCallback handles. One listener is
 * created per row bind and holds the adapter, the item's type string and the item, which the
 * callbacks read when the query returns.
 */
package com.belrazo.binder.ui.search.global;

import android.view.View;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.util.Log;
import com.belrazo.sdk.common.impl.InteractorFactory;

class ResultClickListener implements View.OnClickListener {
    final SearchResultAdapter adapter;
    final String type;
    final GlobalSearchInteractor.Item item;

    ResultClickListener(SearchResultAdapter adapter, String type, GlobalSearchInteractor.Item item) {
        this.adapter = adapter;
        this.type = type;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // For session hits the entity must be a UserBinder. Its session key and the item's board
        // id are passed to queryMeet.
        if ("session".equals(type)) {
            InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(
                    ((UserBinder) item.getEntity()).getSessionKey(), item.getBoardId(),
                    new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder binder) {
                            // The meeting opens only if the returned binder lists the current user
                            // among its meet members. A null binder, a meeting without the user,
                            // or a query error all show the not-exists dialog instead.
                            boolean isMeetMember = false;
                            if (binder != null) {
                                for (BinderMember m : binder.getMeetMembers()) {
                                    if (m.isMyself()) {
                                        isMeetMember = true;
                                        break;
                                    }
                                }
                            }
                            if (binder == null || !isMeetMember) {
                                adapter.showNotExistsDialog();
                                return;
                            }
                            // If the controller or its meet listener is absent, opening is skipped
                            // without any message.
                            if (adapter.controller != null && adapter.controller.getOpenMeetActionListener() != null) {
                                adapter.controller.getOpenMeetActionListener().onAction(null, binder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            adapter.showNotExistsDialog();
                            Log.e(SearchResultAdapter.LOG_TAG, "queryMeet errorCode==" + errorCode + " ,message==" + message);
                        }
                    });
        } else {
            InteractorFactory.getInstance().makeUserBindersInteractor().queryBinder(
                    item.getBoardId(), new BinderQueryCallback(this));
        }
    }
}
