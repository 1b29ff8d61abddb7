/*
 * Builds the signer list for a binder and announces the user picked from it. loadUsers takes the
 * binder's members after FilterBotUtil has filtered out bots, flattens them into one list in which
 * each team row is followed by its members, and pushes the result to the attached view. It runs
 * when the view is created, and again on load success and on the member created, updated and
 * deleted callbacks. The other binder callbacks do nothing. initialize must be called before
 * onViewCreate, since loadUsers reads the binder it stores.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChooseSignerPresenterImpl extends MvpPresenterBase<ChooseSignerView, BinderObject> implements
        BinderInteractor.OnBinderCallback, ChooseSignerPresenter {

    private BinderObject binder;

    @Override
    public void initialize(BinderObject data) {
        binder = data;
    }

    @Override
    public void onViewCreate(ChooseSignerView view) {
        super.onViewCreate(view);
        loadUsers();
    }

    private void loadUsers() {
        // Members [A, team T with members t1 and t2, B] give [A, T, t1, t2, B]; a null member list
        // gives an empty list.
        List<UserObject> userObjectList = new ArrayList<UserObject>();
        List<BinderMember> members = FilterBotUtil.filterBotMembers(binder.getMembers());
        if (members != null) {
            Iterator<BinderMember> it = members.iterator();
            while (it.hasNext()) {
                BinderMember user = it.next();
                // Null members are removed from the filtered list itself, while null team members
                // below are only skipped.
                if (user == null) {
                    it.remove();
                    continue;
                }
                if (user.isTeam()) {
                    userObjectList.add(user);
                    UserTeam team = user.getTeam();
                    if (team != null) {
                        List<TeamMember> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            Iterator<TeamMember> memberIterator = teamMembers.iterator();
                            while (memberIterator.hasNext()) {
                                TeamMember member = memberIterator.next();
                                if (member == null) {
                                    continue;
                                }
                                userObjectList.add(member);
                            }
                        }
                    }
                } else {
                    userObjectList.add(user);
                }
            }
        }

        // Without an attached view, the rebuilt list is dropped.
        if (mView != null) {
            ((ChooseSignerView) mView).showUsers(userObjectList);
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean upToDate) {
        // Progress is hidden first, then the list is rebuilt from the binder's freshly loaded
        // members.
        hideProgress();
        loadUsers();
    }

    @Override
    public void onBinderLoadFailed(int code, String message) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderLoadError(int code, String message) {

    }

    @Override
    public void onBinderUpToDateFailed(int code, String message) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> list) {
        loadUsers();
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> list) {
        loadUsers();
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> list) {
        loadUsers();
    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember binderMember, long timestamp) {

    }

    /**
     * Announces the picked user on the shared bus as an ACTION_INVITEE_MEMBERS_TO_ASSIGN_FIELD
     * event, for whichever subscriber handles that action.
     */
    @Override
    public void postData(UserObject userObject) {
        ActionEvent evt = new ActionEvent(userObject, ActionEvent.ACTION_INVITEE_MEMBERS_TO_ASSIGN_FIELD);
        BusProvider.getInstance().post(evt);
    }
}
