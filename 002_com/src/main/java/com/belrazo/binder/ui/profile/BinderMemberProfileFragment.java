package com.belrazo.binder.ui.profile;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.vo.EntityVO;

/**
 * Profile of a member of a conversation, opened from its member list.
 */
public class BinderMemberProfileFragment extends MemberProfileFragment {

    @Override
    protected UserObject createUserObject(EntityVO vo) {
        if (vo != null) {
            return new BinderMember(vo.getObjectId(), vo.getItemId());
        }
        return null;
    }
}
