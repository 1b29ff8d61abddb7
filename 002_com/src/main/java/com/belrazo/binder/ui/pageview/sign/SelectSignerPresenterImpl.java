/*
 * Presents the binder's members as signer candidates and turns the user's picks into signees on a
 * signature file. initialize must run before onViewCreate, which registers this presenter with the
 * binder interactor and starts the load. A successful load and any member creation, update or
 * deletion rebuild the candidate list and push it to the view. setSignatureFile must come before
 * createSignee, createSignees or setSignByOrder, since each one dereferences the file. Signee
 * requests go through a new PageProfileInteractor bound to the file's first page, and results
 * reach the view only while it is attached.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.ui.base.MvpPresenterBase;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectSignerPresenterImpl extends MvpPresenterBase<SelectSignerView, BinderObject> implements SelectSignerPresenter, BinderInteractor.OnBinderCallback {

    private BinderObject binder;
    private BinderInteractorImpl interactor;
    private SignatureFile signatureFile;

    /**
     * Stores the binder and creates its interactor. Without this, onViewCreate dereferences null
     * and setSignByOrder does nothing.
     */
    @Override
    public void initialize(BinderObject args) {
        binder = args;
        interactor = new BinderInteractorImpl();
    }

    @Override
    public void onViewCreate(SelectSignerView view) {
        super.onViewCreate(view);
        // Registers the callbacks before loading so that load results reach this presenter.
        interactor.init(this);
        interactor.load(binder.getObjectId(), null);
    }

    @Override
    public void setSignatureFile(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
    }

    @Override
    public void onBinderLoadSuccess(boolean fromCache) {
        updateUsers();
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {
        updateUsers();
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {
        updateUsers();
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {
        updateUsers();
    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long timestamp) {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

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
    public void onBinderLoadError(int errCode, String errMessage) {

    }

    /**
     * Single-signee request for a user. A fresh interactor is initialised on the file's first page
     * for each call, and the callback is passed through unchanged.
     */
    public void createSignee(UserObject user, Interactor.Callback<BinderSignee> callback) {
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(signatureFile.getFirstPage(), null);
        interactor.createSignee(user, callback);
    }

    /**
     * Same as the user variant, but it takes a raw email.
     */
    public void createSignee(String email, Interactor.Callback<BinderSignee> callback) {
        PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.init(signatureFile.getFirstPage(), null);
        interactor.createSignee(email, callback);
    }

    @Override
    public void createSignees(List<UserObject> users) {
        if (null != mView) {
            mView.showProgress();
        }
        if (users != null) {
            // Each user becomes one JSON object. A non-empty anonymous email is sent as "email";
            // otherwise a user id is sent as "user_id", and a user with an empty id falls back to
            // its regular email. Example: a user with no anonymous email and an empty id yields
            // {"email": <its email>}.
            JSONArray userArray = new JSONArray();
            for (UserObject user : users) {
                try {
                    if (StringUtils.isEmpty(user.getAnonymousEmail())) {
                        if (TextUtils.isEmpty(user.getUserId())) {
                            JSONObject object = new JSONObject().put("email", user.getEmail());
                            userArray.put(object);
                        } else {
                            JSONObject object = new JSONObject().put("user_id", user.getUserId());
                            userArray.put(object);
                        }
                    } else {
                        userArray.put(new JSONObject().put("email", user.getAnonymousEmail()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PageProfileInteractor interactor1 = new PageProfileInteractorImpl();
            interactor1.init(signatureFile.getFirstPage(), null);
            // One batch request covers all users, and both outcomes hide the progress shown above.
            interactor1.createSignees(userArray, new Interactor.Callback<BinderSignee>() {
                @Override
                public void onCompleted(BinderSignee binderSignee) {
                    if (null != mView) {
                        mView.hideProgress();
                        mView.createSignerSuccess();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (null != mView) {
                        mView.hideProgress();
                        mView.createSignerError();
                    }
                }
            });
        }
    }

    @Override
    public void setSignByOrder(boolean byOrder) {
        // Ignored until initialize has created the interactor.
        if (interactor != null) {
            // Keeps the file's current name and order number and changes only the by-order
            // setting.
            interactor.updateSignatureFile(signatureFile, signatureFile.getName(), signatureFile.getOrderNumber(), byOrder, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (null != mView) {
                        // Reports whether the update succeeded, not the by-order value requested.
                        mView.setOrderResult(true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (null != mView) {
                        mView.setOrderResult(false);
                    }
                }
            });
        }
    }

    /**
     * Flattens binder members into a list of individual users. FilterBotUtil drops bots first;
     * then nulls, members equal to one already collected and disabled members are skipped, and
     * each team is expanded into its enabled members. The iterator removals edit the returned
     * lists themselves. Example: members A, team T holding B and disabled C, and disabled D give
     * [A, B].
     */
    private void updateUsers() {
        final List<UserObject> userObjects = new ArrayList<>();
        List<BinderMember> members = binder.getMembers();
        List<BinderMember> filteredMembers = FilterBotUtil.filterBotMembers(members);
        if (filteredMembers != null) {
            for (Iterator<BinderMember> iterator = filteredMembers.iterator(); iterator.hasNext(); ) {
                BinderMember binderMember = iterator.next();
                if (binderMember == null) {
                    iterator.remove();
                    continue;
                } else {
                    if (userObjects.contains(binderMember)) {
                        iterator.remove();
                        continue;
                    }
                }

                if (binderMember.isDisabled()) {
                    iterator.remove();
                } else if (binderMember.isTeam()) {
                    UserTeam team = binderMember.getTeam();
                    if (team != null) {
                        List<TeamMember> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            for (Iterator<TeamMember> teamMemberIterator = teamMembers.iterator(); teamMemberIterator.hasNext(); ) {
                                TeamMember teamMember = teamMemberIterator.next();
                                // Null team members are skipped but, unlike null binder members,
                                // left in the team's list.
                                if (teamMember == null) {
                                    continue;
                                } else {
                                    // Skips a team member equal to one already collected, such as
                                    // one reached through an earlier team.
                                    if (userObjects.contains(teamMember)) {
                                        teamMemberIterator.remove();
                                        continue;
                                    }
                                }

                                if (teamMember.isDisabled()) {
                                    teamMemberIterator.remove();
                                } else {
                                    userObjects.add(teamMember);
                                }
                            }
                        }
                    }

                } else {
                    userObjects.add(binderMember);
                }
            }
        }
        // The list is delivered only while a view is attached, and a rebuild with no view is
        // discarded.
        if (mView != null) {
            mView.setUsers(userObjects);
        }
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
