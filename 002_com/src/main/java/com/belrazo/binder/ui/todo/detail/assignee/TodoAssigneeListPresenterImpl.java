package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TodoAssigneeListPresenterImpl
        extends MvpPresenterBase<TodoAssigneeListView, BinderObject>
        implements TodoAssigneeListPresenter, BinderInteractor.OnBinderCallback {
    private static final String TAG = TodoAssigneeListPresenterImpl.class.getSimpleName();
    private BinderObject binder;

    private void showMembers() {

        List<UserObject> users = new ArrayList<UserObject>();
        // The sort and the removals below act on the list object that getMembers returns.
        List<BinderMember> members = binder.getMembers();

        // A list of zero or one member needs no sorting.
        if( members!=null && members.size()>1) {
            Collections.sort(members, NAME_COMPARATOR);
        }

        if (members != null) {
            Iterator<BinderMember> memberIterator = members.iterator();
            while (memberIterator.hasNext()) {
                BinderMember member = memberIterator.next();
                // Such members are removed from the members list itself, not just skipped for this
                // pass.
                if (member == null || member.getLoginType() == 100) {
                    memberIterator.remove();
                    continue;
                }
                if (member.isTeam()) {
                    users.add(member);
                    UserTeam team = member.getTeam();
                    // A team entry that is a viewer is still listed, but its members are not
                    // expanded beneath it.
                    if(team != null && !member.isViewer()) {
                        List<TeamMember> teamMembers = team.getMembers();
                        if(teamMembers != null) {
                            for (TeamMember teamMember : teamMembers) {
                                if (teamMember == null)
                                    continue;
                                users.add(teamMember);
                            }
                        }
                    }
                } else {
                    users.add(member);
                }
            }
        }

        // With no view attached, the list is built and then dropped.
        if (mView != null) {
            mView.showUsers(users);
        }
    }

    /**
     * Package-private factory; each assignTo call gets its own interactor.
     */
    TodoProfileInteractor createInteractor() {
        return new TodoProfileInteractorImpl();
    }

    @Override
    public void initialize(BinderObject binderObject) {
        binder = binderObject;
    }

    @Override
    public void setTeamId(String teamId) {

    }

    @Override
    public void onViewCreate(TodoAssigneeListView view) {
        super.onViewCreate(view);
        showMembers();
    }

    @Override
    public void assignTo(BinderTodo binderTodo, UserObject userObject) {
        Log.i(TAG, "assignTo called with: binderTodo = {}, userObject = {}", binderTodo, userObject);
        showProgress();
        TodoProfileInteractor interactor = createInteractor();
        interactor.init(binderTodo, null);
        // The callback only hides progress; the member list is not rebuilt here.
        interactor.assignTo(userObject, getCallbackWithHideProgressOnly(Void.class, TAG));
    }

    @Override
    public void onBinderLoadSuccess(boolean newMember) {
        // The list is rebuilt because the loaded binder may have a different member set.
        hideProgress();
        showMembers();
    }

    @Override
    public void onBinderLoadFailed(int mxErrorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

    }

    @Override
    public void onBinderMemberTyping(BinderMember binderMember, long timeStamp) {

    }

    /**
     * Any change to membership rebuilds the whole list from the binder, whatever the list passed
     * in holds.
     */
    @Override
    public void onBinderMembersCreated(List<BinderMember> binderMembers) {
        showMembers();
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> binderMembers) {
        showMembers();
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> binderMembers) {
        showMembers();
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

    /**
     * Null names compare as empty strings, so they sort first. For example, null, "bob", "Alice"
     * sorts to null, "Alice", "bob".
     */
    private static Comparator<BinderMember> NAME_COMPARATOR = new Comparator<BinderMember>() {
        public int compare(BinderMember member1, BinderMember member2) {
            String name1 = member1.getName();
            String name2 = member2.getName();
            if( name1==null)
                name1 = "";
            if( name2==null)
                name2="";

            return name1.compareToIgnoreCase(name2);
        }
    };

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
