package com.belrazo.binder.ui.teams.profile;

import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.vo.EntityVO;

/**
 * Presenter for {@link TeamProfileFragment}
 */
public interface TeamProfilePresenter extends MvpPresenter<TeamProfileView, EntityVO> {

    /**
     * Post the request to change the team name.
     *
     * @param teamName The new name of the team.
     */
    void changeTeamName(String teamName);

    /**
     * Request to delete current team.
     */
    void deleteTeam();

    /**
     * Request to delete current team after the user has confirmed it.
     */
    void deleteTeamConfirmed();

    /**
     * Request to remove the member from current team.
     *
     * @param member The team member
     */
    void removeMember(TeamMember member);

    /**
     * Request to set the team member as team owner of current team.
     *
     * @param member The team member.
     */
    void setAsTeamOwner(TeamMember member);

    /**
     * Leave current team.
     */
    void leaveTeam();

    /**
     * start audio call to team member
     *
     * @param member team member
     */
    void startAudioCall(TeamMember member);


    /**
     * Called from TeamProfileFragment.onResume, before the fragment's super.onResume. Unlike
     * onViewCreate, which runs once per created view, this repeats every time the page resumes.
     */
    void onViewResume();
}
