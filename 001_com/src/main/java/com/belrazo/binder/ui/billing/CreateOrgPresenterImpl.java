/*
 * Drives organization creation for the view that onViewCreate attaches. Between initialize and
 * cleanup it listens on the event bus for the list of chosen invitees and forwards it to the view.
 * createOrg first creates the organization, then on success sends all invitations in one request
 * built by buildInviteesVO. It closes the view only after that second call succeeds. Each view
 * call is guarded because the view can be detached while a request is still running.
 */
package com.belrazo.binder.ui.billing;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CreateOrgPresenterImpl implements CreateOrgPresenter {

    private static final String logTag = CreateOrgPresenterImpl.class.getSimpleName();

    private CreateOrgView view;

    @Override
    public void initialize(Void aVoid) {
        // Must be paired with cleanup, otherwise the bus keeps a reference to this presenter.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void cleanup() {
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onViewCreate(CreateOrgView view) {
        this.view = view;
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        switch (id) {
            // This event carries the chosen invitees as a list of ContactInfo; other ids are
            // ignored. The list is dropped if no view is attached.
            case ActionEvent.ACTION_INVITEE_MEMBERS_TO_ORG:
                List<ContactInfo<?>> invitees = (List<ContactInfo<?>>) event.getSource();
                if (view != null) {
                    view.setListItems(invitees);
                }
                break;
        }
    }

    @Override
    public void createOrg(String orgName, List<ContactInfo<?>> invitees) {
        // An empty name stops here, before any progress is shown.
        if (StringUtils.isEmpty(orgName)) {
            Log.w(logTag, "createOrg(), <orgName> cannot be empty!");
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // On success the progress is hidden only briefly, since inviteMembers shows it again for
        // the second request.
        MyProfileInteractorImpl.getInstance().createOrg(orgName, "belrazo-business-free", new Interactor.Callback<Void>() {
            public void onSuccess(Void result) {
                Log.d(logTag, "createOrg(), success");

                if (view != null) {
                    view.hideProgress();
                }

                // Invitations go out even if the view has been detached in the meantime; only the
                // view updates are skipped.
                inviteMembers(invitees);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "createOrg(), errorCode={}, message={}", errorCode, errorMessage);

                // On failure no invitations are sent and the view stays open.
                if (view != null) {
                    //TODO show error message
                    view.hideProgress();
                }
            }

            @Override
            public void onCompleted(Void result) {
                // Completion is handled like success, so either callback starts the invitations.
                onSuccess(result);
            }
        });
    }

    private void inviteMembers(List<ContactInfo<?>> invitees) {
        if (view != null) {
            view.showProgress();
        }

        InviteesVO inviteesVO = buildInviteesVO(invitees);
        MyProfileInteractorImpl.getInstance().inviteOrgMembers(inviteesVO, new Interactor.Callback<Void>() {
            public void onSuccess(Void result) {
                Log.d(logTag, "inviteOrgMembers(), success");

                if (view != null) {
                    view.hideProgress();
                    // The screen closes only after the invitations succeed; a failed invite leaves
                    // it open with the organization already created.
                    view.onClose();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "inviteOrgMembers(), errorCode={}, message={}", errorCode, errorMessage);

                if (view != null) {
                    //TODO show error message
                    view.hideProgress();
                }
            }

            @Override
            public void onCompleted(Void result) {
                onSuccess(result);
            }
        });
    }

    private InviteesVO buildInviteesVO(List<ContactInfo<?>> invitees) {
        InviteesVO invitorsVO = new InviteesVO();
        // A null list yields an InviteesVO whose email, user and team lists were never set.
        if (invitees == null) {
            return invitorsVO;
        }

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();

        invitorsVO.setEmails(emails);
        invitorsVO.setUserIds(userIds);
        invitorsVO.setTeamIds(teamIds);
        for (ContactInfo<?> item : invitees) {
            // An email takes priority: a contact with a non-empty email is invited by email only,
            // even if it is also a user or team. Otherwise a UserObject adds its user id and a
            // UserTeam adds its team id; anything else is dropped.
            if (!StringUtils.isEmpty(item.getEmail())) {
                emails.add(item.getEmail());
                continue;
            }

            Object userObject = item.getUserObject();
            if (userObject instanceof UserObject) {
                userIds.add(((UserObject) userObject).getUserId());
            }
            if (userObject instanceof UserTeam) {
                teamIds.add(((UserTeam) userObject).getTeamId());
            }
        }
        return invitorsVO;
    }
}
