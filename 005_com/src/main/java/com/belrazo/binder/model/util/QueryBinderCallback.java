/*
 * Handles the binder query made by syncLocalBoard: it prepares the pending sync request and then
 * triggers it through the stored runnable. On success it may add an existing chat's board id to
 * the request. It may also apply default notification settings first, in which case
 * DefaultNotificationCallback runs the runnable afterwards. On error the runnable runs at once.
 */
package com.belrazo.binder.model.util;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

import java.util.List;

class QueryBinderCallback implements Interactor.Callback<UserBinder> {

    final JsonRequest request;
    final UserBindersInteractor interactor;
    final Runnable runnable;

    QueryBinderCallback(JsonRequest request, UserBindersInteractor interactor, Runnable runnable) {

        this.request = request;
        this.interactor = interactor;
        this.runnable = runnable;
    }

    @Override
    public void onCompleted(UserBinder binderObject) {
        Log.d("LocalBoardUtils", "queryBinder: success==" + binderObject);

        //reuse the existing chat with the first member other than myself
        if (binderObject != null) {
            List<? extends BinderMember> members = binderObject.getInnerBinder().getMembers();
            BinderMember theMember = null;
            if (members != null) {
                // Takes the first member that is not the current user; for a board holding me and
                // one peer, that is the peer. If the member list is null or holds only myself, no
                // board id is added.
                for (BinderMember member : members) {
                    if (!member.isMyself()) {
                        theMember = member;
                        break;
                    }
                }
            }
            if (theMember != null) {
                UserBinder userBinder = LocalBoardUtils.findUserBinder(theMember);
                if (userBinder != null) {
                    Log.d("LocalBoardUtils", "syncLocalBoard: chat {} already existing.", userBinder.getBinderId());
                    request.addDataItem("board_id", userBinder.getBinderId());
                }
            }
        }

        // Both branches lead to the runnable: it runs directly below, or from
        // DefaultNotificationCallback once the settings call completes or fails.
        if (CoreSdkUtils.canApplyDefaultNotificationSettings(binderObject) && !binderObject.hasNotificationLevel()) {
            interactor.applyDefaultNotificationSettings(binderObject, new DefaultNotificationCallback(this));
        } else {
            if (binderObject == null) {
                Log.w("LocalBoardUtils", "queryBinder: invalid board id!");
            } else if (binderObject.hasNotificationLevel()) {
                Log.d("LocalBoardUtils", "queryBinder: set notification level manually");
            }
            runnable.run();
        }
    }


    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("LocalBoardUtils", "queryBinder: errorCode={}, message={}", errorCode, errorMsg);
        runnable.run();
    }
}
