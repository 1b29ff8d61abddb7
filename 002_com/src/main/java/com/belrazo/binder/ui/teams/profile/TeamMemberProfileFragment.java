package com.belrazo.binder.ui.teams.profile;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.profile.MemberProfileFragment;
import com.belrazo.binder.ui.vo.EntityVO;

/**
 * Profile of a member of a team, opened from the team's profile or a call log.
 */
public class TeamMemberProfileFragment extends MemberProfileFragment {

    @Override
    protected UserObject createUserObject(EntityVO vo) {
        if (vo != null) {
            return new TeamMember(vo.getObjectId(), vo.getItemId());
        }
        return null;
    }
}
