/*
 * Runs once the user cap has been fetched for an invite by org id. When the current user owns the
 * binder, it first checks the invite against the board member limit and stops with code 4 if the
 * limit is exceeded. It then builds an InviteesVO and sends the invite, and
 * OrgInviteResultCallback reports the outcome. It reads userBinder and binderInteractor from the
 * ChatDetailImpl that created it.
 */
package com.belrazo.sdk.chat.impl;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class OrgInviteCapCallback implements Interactor.Callback<Void> {
    final ChatDetailImpl chatDetail;
    final String orgId;
    final List uniqueIds;
    final ApiCallback callback;

    OrgInviteCapCallback(ChatDetailImpl chatDetail, String orgId, List uniqueIds, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.orgId = orgId;
        this.uniqueIds = uniqueIds;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void response) {
        // With no userBinder, or with a user who is not the owner, the limit check is skipped and
        // the invite goes straight out.
        if(null != chatDetail.userBinder) {
            if (chatDetail.userBinder.isOwner()) {
                List<BinderMember> members = chatDetail.userBinder.getInnerBinder().getMembers();
                // Adds one for every member that is not among the requested ids of this org. For
                // example, 2 such members and 3 requested ids add up to 2.
                int existNewUserOfOrg = 0;
                for (BinderMember member : members) {
                    if (!StringUtils.equals(orgId, member.getOrgId())
                            || !uniqueIds.contains(member.getUniqueId())) {
                        existNewUserOfOrg++;
                    }
                }

                long maxUser = UserCapUtil.getBoardUsersMax();
                // One slot is held back from the limit. With a limit of 5, three ids and two other
                // members, 4 < 5 fails with code 4; with one other member, 4 < 4 is false and the
                // invite proceeds. A limit of 0 or less turns the check off.
                if (maxUser > 0 && maxUser - 1 < uniqueIds.size() + existNewUserOfOrg) {
                    Log.e(ChatDetailImpl.logTag, "inviteUsersWithOrgId: exceeded max user limit");
                    int errorCode = 4;
                    String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    callback.onError(errorCode, errorMessage);
                    return;
                }
            }
        }

        InviteesVO inviteesVO = new InviteesVO();
        // A non-empty org id sends the ids grouped under that org; an empty or null one sends them
        // as plain unique ids.
        if(!TextUtils.isEmpty(orgId)) {
            Map<String, List<String>> stringListHashMap = new HashMap<>();
            stringListHashMap.put(orgId, uniqueIds);
            inviteesVO.setOrgIds(stringListHashMap);
        }else {
            inviteesVO.setUniqueIds(uniqueIds);
        }
        chatDetail.binderInteractor.inviteMembers(inviteesVO, 200,
                null, true, true, new OrgInviteResultCallback(this));
    }

    /**
     * A failed cap fetch stops the invite and reaches the caller as a converted SDK code.
     */
    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "inviteUsersWithOrgId: fetchUserCap onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        callback.onError(errCode, errMsg);
    }
}
