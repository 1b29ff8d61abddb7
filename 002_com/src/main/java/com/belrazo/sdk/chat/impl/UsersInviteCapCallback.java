/*
 * Runs once the user cap has been fetched for an invite of User objects. When the current user
 * owns the binder, it first checks the invite against the board member limit and stops with code 4
 * if the limit is exceeded. It then groups the users' unique ids by org id into an InviteesVO and
 * sends the invite, and UsersInviteResultCallback reports the outcome. It reads userBinder and
 * binderInteractor from the ChatDetailImpl that created it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UsersInviteCapCallback implements Interactor.Callback<Void> {
    final ChatDetailImpl chatDetail;
    final List users;
    final ApiCallback callback;

    UsersInviteCapCallback(ChatDetailImpl chatDetail, List users, ApiCallback callback) {
        this.chatDetail = chatDetail;
        this.users = users;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void response) {
        // With no userBinder, or with a user who is not the owner, the limit check is skipped and
        // the invite goes straight out.
        if(null != chatDetail.userBinder) {
            if (chatDetail.userBinder.isOwner()) {
                List<BinderMember> members = chatDetail.userBinder.getInnerBinder().getMembers();
                // Counts the members that are not among the invited users, a user matching on
                // both org id and unique id. For example, 2 users and 4 other members give 4.
                int existNewUserOfOrg = 0;

                for (BinderMember binderMember : members) {
                    boolean invited = false;
                    // A member counts as invited only when some user matches it on both org id and
                    // unique id; two nulls compare equal under
                    // org.apache.commons.lang3.StringUtils.
                    for (User user : (List<User>) users) {
                        if (StringUtils.equals(user.getOrgId(), binderMember.getOrgId())
                                && StringUtils.equals(user.getUniqueId(), binderMember.getUniqueId())) {
                            invited = true;
                            break;
                        }
                    }
                    if (!invited) {
                        existNewUserOfOrg++;
                    }
                }

                long maxUser = UserCapUtil.getBoardUsersMax();
                // Same rule as the invite by org id. With a limit of 6, two users and four other
                // members, 5 < 6 fails with code 4; with three other members, 5 < 5 is false and
                // the invite proceeds. A limit of 0 or less turns the check off.
                if (maxUser > 0 && maxUser - 1 < users.size() + existNewUserOfOrg) {
                    Log.e(ChatDetailImpl.logTag, "inviteWithUsers: exceeded max user limit");
                    int errorCode = 4;
                    String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    callback.onError(errorCode, errorMessage);
                    return;
                }
            }
        }

        // Group the invited users' unique ids by their org id
        Map<String, List<String>> orgMap = new HashMap<>();
        for (User user : (List<User>) users) {
            String orgId = user.getOrgId();
            String uniqueId = user.getUniqueId();
            // Users sharing an org id go into one list in input order, so (a,u1), (a,u2), (b,u3)
            // gives {a=[u1,u2], b=[u3]}. A duplicate user adds its id twice, and a null org id
            // becomes a null key.
            if (orgMap.keySet().contains(orgId)) {
                orgMap.get(orgId).add(uniqueId);
            } else {
                List<String> list = new ArrayList<>();
                list.add(uniqueId);
                orgMap.put(orgId, list);
            }
        }

        InviteesVO inviteesVO = new InviteesVO();
        // Unlike the invite by org id, the ids are always sent grouped by org, never as plain
        // unique ids.
        inviteesVO.setOrgIds(orgMap);
        chatDetail.binderInteractor.inviteMembers(inviteesVO, 200,
                null, true, true, new UsersInviteResultCallback(this));
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(ChatDetailImpl.logTag, "inviteWithUsers: fetchUserCap onError() called with: errorCode = {}, message = {}",
                errCode, errMsg);
        errCode = ErrorCodeUtils.convertToSDKErrorCode(errCode);
        errMsg = ErrorCodeUtils.convertToSDKErrorMessage(errCode);
        callback.onError(errCode, errMsg);
    }
}
