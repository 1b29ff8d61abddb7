/*
 * Builds the candidate signer list for one binder and publishes the user's choice. onViewCreate
 * shows progress and starts a binder load through the interactor. Whether that load succeeds or
 * fails, the owner's privileges are then fetched, and their response stores privileges, hides
 * progress and calls loadSigners, which pushes the list to the view. Member create, update and
 * delete callbacks rebuild the list the same way. A chosen member or email leaves as an
 * ActionEvent on the bus.
 */
package com.belrazo.binder.ui.pageview.sign;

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
import com.belrazo.binder.model.util.FilterBotUtil;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseSignerPresenterImpl extends MvpPresenterBase<ChooseSignerView, BinderObject>
        implements BinderInteractor.OnBinderCallback, ChooseSignerPresenter {

    private BinderObject binderObject;
    private BinderInteractorImpl interactor;
    private SignatureFile signatureFile;
    private BinderMemberPrivileges privileges;

    @Override
    public void initialize(BinderObject bo) {
        this.binderObject = bo;
        this.interactor = new BinderInteractorImpl();
    }

    @Override
    public void onViewCreate(ChooseSignerView chooseSignersView) {
        super.onViewCreate(chooseSignersView);
        // Progress stays visible until the privilege fetch answers. The interactor receives this
        // presenter as its callback before load, so the load results arrive at onBinderLoadSuccess
        // or onBinderLoadFailed.
        mView.showProgress();
        interactor.init(this);
        interactor.load(binderObject.getObjectId(), null);
    }

    private void loadSigners() {
        List<UserObject> userObjectList = new ArrayList<UserObject>();
        // Bot members are filtered out first. With more than one member, the rest are sorted by
        // name, ignoring case.
        List<BinderMember> members = FilterBotUtil.filterBotMembers(binderObject.getMembers());
        if (members != null && members.size() > 1) {
            Collections.sort(members, NAME_COMPARATOR);
        }

        if (members != null) {
            for (Iterator<BinderMember> it = members.iterator(); it.hasNext();) {
                BinderMember user = it.next();

                // Null entries are removed from the working list and skipped.
                if (user == null) {
                    it.remove();
                    continue;
                }

                // Team rows are kept regardless of status and are followed directly by their
                // non-null members, which the fragment then shows indented.
                if (user.isTeam()) {
                    userObjectList.add(user);
                    UserTeam team = user.getTeam();
                    if (team != null) {
                        List<TeamMember> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            for (TeamMember t : teamMembers) {
                                if (t == null) continue;
                                userObjectList.add(t);
                            }
                        }
                    }
                } else {
                    // status 10: pending members are dropped
                    if (user.getStatus() == 10) {
                        it.remove();
                    } else {
                        userObjectList.add(user);
                    }
                }
            }
        }
        // The file's signees are appended in the file's order when their actor is not already in
        // the list, judged by contains, that is by equals. A null actor is skipped.
        if (signatureFile != null) {
            List<BinderSignee> binderSignees = signatureFile.getOrderedSignees();
            if (binderSignees != null && binderSignees.size() > 0) {
                for (BinderSignee binderSignee : binderSignees) {
                    if (binderSignee.getActor() != null && !userObjectList.contains(binderSignee.getActor()))
                        userObjectList.add(binderSignee.getActor());
                }
            }
        }
        // The view may already be detached when a late callback arrives.
        if (mView != null) {
            mView.showUsers(userObjectList);
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean binderUpdated) {
        // Failure takes the same path as success, so the list is still built from whatever the
        // binder object holds.
        loadOwnerPrivileges();
    }

    @Override
    public void onBinderLoadFailed(int errorCode, String errorMessage) {
        loadOwnerPrivileges();
    }

    @Override
    public void onBinderUpToDate() {

    }

    @Override
    public void onBinderMembersCreated(List<BinderMember> members) {
        // Any change to the member set rebuilds the whole list from the binder.
        loadSigners();
    }

    @Override
    public void onBinderMembersUpdated(List<BinderMember> members) {
        loadSigners();
    }

    @Override
    public void onBinderMembersDeleted(List<BinderMember> members) {
        loadSigners();
    }

    @Override
    public void onBinderThumbnailUpdated() {

    }

    @Override
    public void onBinderMemberTyping(BinderMember member, long timestamp) {

    }

    @Override
    public void onBinderUpdated() {

    }

    @Override
    public void onBinderDeleted() {

    }

    @Override
    public void onUserEnterBinder(BinderInteractor.ReadStatus status) {

    }

    @Override
    public void onBinderLoadError(int errorCode, String errorDescription) {

    }

    @Override
    public void onBinderUpToDateFailed(int errorCode, String errorDescription) {

    }

    @Override
    public void postData(UserObject userObject) {
        // Publishes the chosen user to bus subscribers. This presenter does not wait for any
        // reply.
        ActionEvent evt = new ActionEvent(userObject, ActionEvent.ACTION_INVITEE_MEMBERS_TO_ASSIGN_FIELD);
        BusProvider.getInstance().post(evt);
    }

    @Override
    public void postEmail(String email) {
        ActionEvent evt = new ActionEvent(email, ActionEvent.ACTION_INVITEE_EMAIL_TO_ASSIGN_FIELD);
        BusProvider.getInstance().post(evt);
    }

    @Override
    public void setSignatureFile(SignatureFile file) {
        signatureFile = file;
    }

    /**
     * Ordering is case-insensitive, and a null name counts as empty, so it sorts first. For
     * example, comparing a null name with "bob" compares "" with "bob", which gives a negative
     * result.
     */
    private static Comparator<BinderMember> NAME_COMPARATOR = new Comparator<BinderMember>() {

        private int compareNames(BinderMember lhs, BinderMember rhs) {
            String lhsName = lhs.getName();
            String rhsName = rhs.getName();
            // check for null
            if (lhsName == null) {
                lhsName = "";
            }

            if (rhsName == null) {
                rhsName = "";
            }
            return lhsName.compareToIgnoreCase(rhsName);
        }

        @Override
        public int compare(BinderMember lhs, BinderMember rhs) {
            return compareNames(lhs, rhs);
        }
    };

    /**
     * load current account own permission to Binder
     */
    private void loadOwnerPrivileges() {
        // The interactor is null only if initialize was never called, in which case nothing loads
        // and progress is never hidden.
        if (interactor != null) {
            interactor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                public void handleResponse(Map<String, Object> mapResult) {
                    // Privileges change only when the key is present. Otherwise the earlier value,
                    // initially null, is kept.
                    if (mapResult.containsKey("board_viewer_privileges")) {
                        privileges = (BinderMemberPrivileges) mapResult.get("board_viewer_privileges");
                    }
                    if (mView != null) {
                        hideProgress();
                        loadSigners();
                    }
                }

                @Override
                public void onCompleted(Map<String, Object> stringObjectMap) {
                    handleResponse(stringObjectMap);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // On failure a fixed default privilege set is used, and the list is still
                    // built.
                    privileges = new BinderMemberPrivileges(12288L);
                    if (mView != null) {
                        loadSigners();
                        hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public BinderMemberPrivileges getBinderMemberPrivileges() {
        // Returns null until the privilege fetch answers. The fragment treats null as no
        // restriction.
        return privileges;
    }

    @Override
    public void onBinderRoutingStatusUpdated() {
    }

    @Override
    public void onBinderRSVPUpdated() {
    }
}
