/*
 * After the binder loads, finds the member matching the user on both org id and unique id and asks
 * the interactor to change that member's role to the number matching the requested access type.
 * UpdateAccessTypeResultCallback reports the outcome. A user who is not a member gets code 7 and
 * no request is sent.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.Iterator;
import java.util.List;

class UpdateAccessTypeCallback implements ApiCallback<BinderObject> {
    final ChatDetailImpl chatDetail;
    final User user;
    final ApiCallback callback;
    final Chat.MemberAccessType type;

    UpdateAccessTypeCallback(ChatDetailImpl chatDetail, User user, ApiCallback callback, Chat.MemberAccessType type) {
        this.chatDetail = chatDetail;
        this.user = user;
        this.callback = callback;
        this.type = type;
    }

    @Override
    public void onCompleted(BinderObject binderObject) {
        Log.i(ChatDetailImpl.logTag, "updateUserAccessType() loadBinder() success!");
        List<BinderMember> members = chatDetail.binderInteractor.getBinder().getMembers();
        BinderMember member = null;
        Iterator iterator = members.iterator();

        // Stops at the first member matching both ids; org.apache.commons.lang3.StringUtils.equals
        // treats two nulls as equal.
        while(iterator.hasNext()) {
            BinderMember bm = (BinderMember)iterator.next();
            if (StringUtils.equals(bm.getOrgId(), user.getOrgId()) && StringUtils.equals(bm.getUniqueId(), user.getUniqueId())) {
                member = bm;
                break;
            }
        }

        // This error carries a fixed message rather than one from ErrorCodeUtils.
        if (member == null) {
            Log.e(ChatDetailImpl.logTag, "updateUserAccessType() - the user is not found.");
            callback.onError(7, "Some object related with the request is invalid");
        } else {
            // Server-side member role values
            int role = 0;
            // type must not be null, since switching on a null enum throws NullPointerException.
            // Types other than the three cases, such as NONE, keep role 0, which is still sent.
            switch(type) {
                case OWNER:
                    role = 300;
                    break;
                case EDITOR:
                    role = 200;
                    break;
                case VIEWER:
                    role = 100;
            }

            chatDetail.binderInteractor.changeMemberRole(member, role, new UpdateAccessTypeResultCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatDetailImpl.logTag, "updateUserAccessType() loadBinder() failed, errorCode={}, message={}",
                errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
