/*
 * Backs the settings screen for one binder. initialize copies the item and object ids into a local
 * UserBinder and creates an interactor whose callback sends load, member and update events to the
 * view. onViewCreate then loads the binder, caches the resulting BinderObject and requests role
 * privileges. Member lists are split into bots and other members, both on the first subscription
 * and on each later change. The presenter is registered on the Otto bus from initialize until
 * cleanup, so it can react to category, delete, rename and cover events; calls must come in the
 * order initialize, onViewCreate, cleanup.
 */
package com.belrazo.binder.ui.conversation.settings;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpPresenterBase;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the presenter and the settings provider, so the view can query state here
 * directly. Shared state is the id-only binder, the BinderObject cached after load, and the three
 * privilege sets that fill in asynchronously.
 */
public class BinderSettingsPresenterImpl extends MvpPresenterBase<BinderSettingsView, UserBinderVO> implements BinderSettingsPresenter, BinderSettingsProvider {
    private static final String TAG = BinderSettingsPresenterImpl.class.getSimpleName();

    /**
     * Created in initialize and set to null in cleanup; most actions quietly do nothing or throw
     * while it is null.
     */
    private BinderInteractor interactor;

    /**
     * Holds only the item id and object id set in initialize. It is used for the title, muting,
     * category assignment and matching bus events to this binder, and it is never reassigned after
     * construction.
     */
    private UserBinder binder;
    /**
     * Null until onViewCreate reads it from the interactor right after load; owner and privilege
     * queries fall back or return null while it is unset.
     */
    private BinderObject binderObject;

    /**
     * Set to true when a category event arrives, just before assignCategory runs.
     */
    private boolean categoryPending = false;
    private UserCategory category = null;
    /**
     * All three start as null and are filled by the loadPrivileges callback;
     * getBinderMemberPrivileges picks one of them by access type.
     */
    private BinderMemberPrivileges ownerPrivileges;
    private BinderMemberPrivileges editorPrivileges;
    private BinderMemberPrivileges viewerPrivileges;

    public BinderSettingsPresenterImpl() {
        // Because this instance is created up front, the binder field is non-null for the
        // presenter's whole life, even before initialize runs.
        binder = new UserBinder();
    }

    /**
     * initialize gets its interactor through this package-private method, so a subclass in the
     * same package can supply a different BinderInteractor.
     */
    BinderInteractor createInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public void initialize(UserBinderVO data) {
        // With null data no interactor is created, so a later onViewCreate throws
        // IllegalStateException.
        if (data == null) {
            Log.w(TAG, "initialize(), no data");
            return;
        }

        binder.setId(data.getItemId());
        binder.setObjectId(data.getObjectId());

        interactor = createInteractor();
        interactor.init(new BinderInteractor.OnBinderCallback() {
            @Override
            public void onBinderLoadSuccess(boolean isEmptyBoard) {
                if (mView != null) {
                    mView.onBinderLoadSuccess();
                    loadMemberList();
                    mView.updateChildItems(binder);
                }
            }

            @Override
            public void onBinderLoadFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderLoadError(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderUpToDate() {

            }

            @Override
            public void onBinderUpToDateFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderMembersCreated(List<BinderMember> members) {
                // Rebuilds the lists from the interactor's cached members; this may send the user
                // to the timeline if they are no longer a member.
                refreshMemberList();
            }

            @Override
            public void onBinderMembersUpdated(List<BinderMember> members) {
                refreshMemberList();
                // Child items are refreshed with the loaded BinderObject only once onViewCreate
                // has cached it.
                if (mView != null && binderObject != null) {
                    mView.updateChildItems(binderObject);
                }
            }

            @Override
            public void onBinderMembersDeleted(List<BinderMember> members) {
                refreshMemberList();
            }

            @Override
            public void onBinderMemberTyping(BinderMember member, long ts) {
            }

            @Override
            public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {

            }

            @Override
            public void onBinderThumbnailUpdated() {
                if (mView != null) {
                    mView.updateBinderInfo(binder);
                }
            }

            @Override
            public void onBinderUpdated() {
                if (mView != null) {
                    mView.updateBinderInfo(binder);
                }
            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderRoutingStatusUpdated() {
            }

            @Override
            public void onBinderRSVPUpdated() {
            }
        });
        // Registration lets onSubscribeEvent receive posted ActionEvents; cleanup unregisters, so
        // each initialize needs a matching cleanup.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(BinderSettingsView view) {
        // The view is assigned before the checks, so mView stays set even when an exception is
        // thrown.
        mView = view;
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // Loading comes first because getBinder is read immediately afterwards and cached.
        // Privileges are requested only after that, since the callback reports to the view.
        interactor.load(binder, null);
        binderObject = interactor.getBinder();

        loadPrivileges();
    }

    @Override
    public void cleanup() {
        // The view is cleared first, so callbacks that arrive after cleanup skip all UI work; then
        // the interactor is released and the bus registration is removed.
        mView = null;
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public boolean isBinderOwner() {
        // Prefers the loaded BinderObject's owner; before onViewCreate it falls back to the flag
        // on the id-only binder.
        return binderObject == null ? binder.isOwner() : binderObject.getOwner().isMyself();
    }

    @Override
    public BinderObject getBinder() {
        return binderObject;
    }

    @Override
    public boolean isTeamBinder() {
        return false;
    }

    @Override
    public boolean canWrite() {
        // Delegates directly to the interactor, with no null check.
        return interactor.canWrite();
    }

    @Override
    public boolean hasBinderDescription() {
        return true;
    }

    @Override
    public String getTitle() {
        return BinderUtil.getDisplayTitle(binder);
    }

    @Override
    public String getDescription() {
        // Reads from the interactor's current BinderObject rather than the copy cached in
        // onViewCreate.
        return interactor.getBinder().getDescription();
    }

    @Override
    public boolean isNotificationOff() {
        return binder.isNotificationOff();
    }

    @Override
    public boolean isConversation() {
        return binder.isConversation();
    }

    @Override
    public boolean isIndividualConversation() {
        // Only a conversation with exactly two members counts, so a three-member conversation
        // returns false.
        return binder.isConversation() && binder.getMemberCount() == 2;
    }

    @Override
    public boolean hasLeave() {
        // Leave is shown by default; it is hidden when there is no interactor or loaded binder, or
        // when the current user is found among the members flagged as team.
        boolean bShowLeave = true;

        if (interactor == null) {
            return false;
        }

        BinderObject binder = interactor.getBinder();
        if (binder == null) {
            return false;
        }

        List<BinderMember> members = binder.getMembers();
        for (BinderMember member : members) {
            // Non-team members are skipped. For example, with members [A, me], where only me is a
            // team member, the result is false; if me is not a team member, it stays true.
            if(!member.isTeam())
                continue;

            if (member.isMyself()) {
                bShowLeave = false;
                break;
            }
        }

        return bShowLeave;
    }

    @Override
    public void onBinderEmail() {
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        // The address is read synchronously from the interactor and passed straight to the view.
        String email = interactor.getBinderEmail();
        mView.showBinderEmail(email);
    }

    @Override
    public void updateDescription(String newDescription) {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.updateDescription(newDescription, null);
    }

    private void assignCategory() {
        // binder is never null here because of the constructor; the check mainly guards against a
        // missing interactor or category.
        if (interactor == null || category == null || binder == null) {
            return;
        }

        showProgress();
        // A new categories interactor, initialised with null, is made for each assignment.
        UserCategoriesInteractor userCategoriesInteractor = new UserCategoriesInteractorImpl();
        userCategoriesInteractor.init(null);
        userCategoriesInteractor.assignToCategory(binder, category, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // Progress is hidden on both outcomes, but the view's category is updated only on
                // success.
                hideProgress();
                if (mView != null) {
                    mView.updateCategory(category);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
            }
        });
    }

    @Override
    public void onDeleteBinder() {
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // Before the binder is loaded, nothing happens and no confirmation is shown.
        if (binderObject != null) {
            mView.showDeleteBinderConfirmation(binderObject);
        }
    }

    @Override
    public void deleteBinder() {
        if (mView == null) {
            throw new IllegalStateException("mView must not be null");
        }

        // Progress is shown before the interactor check; both callbacks hide it if the view is
        // still attached.
        mView.showProgress();

        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        interactor.deleteBinder(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.close();
                }
                // Posted even when the view is already gone, carrying the id-only binder so other
                // subscribers learn of the deletion.
                ActionEvent event = new ActionEvent(binder, ActionEvent.ACTION_DELETE_BINDER_SUCCESS);
                BusProvider.getInstance().post(event);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Error when delete binder with error code: " + errorCode + ", message: " + message);
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    public void done() {
        if (mView != null) {
            mView.close();
        }
    }

    @Override
    public void setSendNotificationOff(boolean isOff) {
        showProgress();
        // Muting uses a new binders interactor per call; both outcomes only hide progress, and the
        // view's state is not refreshed here.
        UserBindersInteractor userBindersInteractor = new UserBindersInteractorImpl();
        userBindersInteractor.mute(binder, isOff, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Error when setSendNotificationOff: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
            }
        });
    }

    @Override
    public boolean isEmailVerified() {
        return true;
    }

    @Override
    public void reinvite(BinderMember member) {
        if (member == null) {
            return;
        }
        if (interactor != null) {
            InviteesVO inviteesVO = new InviteesVO();
            // Re-invites by the member's single email, using the same role value 200 that
            // makeAsEditor passes; the null callback means no result is reported back.
            inviteesVO.setEmails(Arrays.asList(new String[]{member.getEmail()}));
            interactor.inviteMembers(inviteesVO, 200, null, false, null);
        }
    }

    @Override
    public void makeAsEditor(BinderMember member) {
        if (member == null) {
            return;
        }
        if (interactor != null) {
            // No callback is given; the role change reaches the view through
            // onBinderMembersUpdated, which rebuilds the lists.
            interactor.changeMemberRole(member, 200, null);
        }
    }

    @Override
    public void makeAsViewer(BinderMember member) {
        if (member == null) {
            return;
        }
        if (interactor != null) {
            // Same path as makeAsEditor but with role value 100.
            interactor.changeMemberRole(member, 100, null);
        }
    }

    @Override
    public void makeAsOwner(BinderMember member) {
        if (member == null) {
            return;
        }
        if (interactor != null) {
            // Ownership transfer runs without a callback; any result arrives through the member
            // update events.
            interactor.setMemberAsOwner(member, null);
        }
    }

    @Override
    public void makeAsDelegate(BinderMember member, boolean delegate) {
        if (member == null) {
            Log.w(TAG, "makeAsDelegate(), <member> cannot be null!");
            return;
        }

        if (interactor != null) {
            // The delegate flag is passed through unchanged, so the same call both grants and
            // revokes.
            interactor.setMemberAsDelegate(member, delegate, null);
        }
    }

    @Override
    public void invite(InviteesVO invitees, boolean isDirectly) {
        if (interactor != null) {
            // On success, binders whose requests need approval get an extra owner-cap fetch that
            // decides between the pending tip and the plain success message; all other binders
            // report success at once.
            interactor.inviteMembers(invitees, 200, null, false, isDirectly, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    // The interactor is checked again because cleanup may have run while the
                    // invite was in flight.
                    if (interactor != null && BinderUtil.requestNeedApproval(binderObject)) {
                        interactor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                            @Override
                            public void onCompleted(Map<String, Object> response) {
                                if (response.containsKey("has_board_owner_delegate")) {
                                    // A true flag shows the pending-invite tip. A false flag, a
                                    // missing key or a failed fetch all fall back to
                                    // onInviteSentSuccess.
                                    boolean value = (Boolean) response.get("has_board_owner_delegate");
                                    Log.i(TAG, "fetchOwnerCap: value={}", value);
                                    if (mView != null) {
                                        if (value)
                                            mView.showPendingInviteTip();
                                        else
                                            mView.onInviteSentSuccess();
                                    }
                                } else {
                                    if (mView != null) {
                                        mView.onInviteSentSuccess();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                if (mView != null) {
                                    mView.onInviteSentSuccess();
                                }
                            }
                        });
                    } else {
                        if (mView != null) {
                            mView.onInviteSentSuccess();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);

                    // The error code is checked against binder limits before the failure is
                    // reported to the view.
                    UserCapUtil.checkBinderLimitationErrorCode(errorCode);

                    if (mView != null) {
                        mView.onInviteSentFailed(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void removeMember(BinderMember member) {
        if (member == null) {
            return;
        }
        if (interactor != null) {
            interactor.removeMember(member, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "removeMember: completed");

                    // Follows the same approval check as invite, but only a true flag produces the
                    // pending tip; nothing else is reported on success.
                    if (interactor != null && BinderUtil.requestNeedApproval(binderObject)) {
                        interactor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                            @Override
                            public void onCompleted(Map<String, Object> response) {
                                if (response.containsKey("has_board_owner_delegate")) {
                                    boolean value = (Boolean) response.get("has_board_owner_delegate");
                                    Log.i(TAG, "fetchOwnerCap: value={}", value);
                                    if (mView != null && value) {
                                        mView.showPendingInviteTip();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A failed removal is only logged; the view gets no feedback.
                    Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    private void loadMemberList() {
        if (interactor != null) {
            // Used once per successful load. Later changes come through the member callbacks and
            // refreshMemberList instead.
            interactor.subscribeMembers(false, new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> binderMembers) {
                    // A null or empty result still sends two empty lists, clearing anything shown
                    // before.
                    List<BinderMember> members = new ArrayList<>();
                    List<BinderMember> bots = new ArrayList<>();
                    if (binderMembers != null && binderMembers.size() > 0) {
                        // Each member goes to exactly one list: those with login type 100 are
                        // shown as bots, all others as members.
                        for (BinderMember binderMember : binderMembers) {
                            // login type 100 marks a bot
                            if(binderMember.getLoginType() == 100)
                                bots.add(binderMember);
                            else
                                members.add(binderMember);
                        }
                    }
                    if (mView != null) {
                        mView.showMemberList(members, interactor.canWrite());
                        mView.showBotsList(bots, interactor.canWrite());
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeMembers(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Synchronous counterpart of loadMemberList, reading the interactor's cached members instead
     * of subscribing.
     */
    private void refreshMemberList() {
        if (interactor == null)
            return;

        List<BinderMember> binderMembers = interactor.getBinder().getMembers(false);
        List<BinderMember> members = new ArrayList<>();
        List<BinderMember> bots = new ArrayList<>();
        if (binderMembers != null && binderMembers.size() > 0) {
            for (BinderMember binderMember : binderMembers) {
                if(binderMember.getLoginType() == 100)
                    bots.add(binderMember);
                else
                    members.add(binderMember);
            }
        }
        if (mView != null) {
            mView.showMemberList(members, interactor.canWrite());
            mView.showBotsList(bots, interactor.canWrite());
        }

        // If the current user is missing from the members, the screen leaves for the timeline. For
        // example, after the user is removed, members [A, B] contain no one marked myself, so
        // navigateToTimeLine runs.
        boolean isContains = false;
        for (BinderMember member : binderMembers) {
            if (member.isMyself()) {
                isContains = true;
                break;
            }
        }

        if (!isContains) {
            if (mView != null) {
                mView.navigateToTimeLine();
            }
        }
    }

    /**
     * Dispatches on event id: 130 assigns a category, 135 closes the screen if this binder is in a
     * deleted list, 136 updates the name and 165 updates the cover. Any other id is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        int id = event.getId();
        switch (id) {
            case 130:
                // The category is stored in the field before assignCategory runs, because that
                // method and its success callback read it from there.
                category = (UserCategory) event.getSource();
                categoryPending = true;
                assignCategory();
                break;
            case 135:
                // The source is cast without a check to a list of binders; a null or empty list
                // ends handling.
                List<UserBinder> binders = (List<UserBinder>) event.getSource();
                if (binders == null || binders.isEmpty()) {
                    break;
                }

                boolean isBinderDelete = false;
                for (int i = 0; i < binders.size(); i++) {
                    // This local shadows the field, so the comparison uses this.binder explicitly
                    // to match by binder id.
                    UserBinder binder = binders.get(i);
                    if (binder.getBinderId().equals(this.binder.getBinderId())) {
                        isBinderDelete = true;
                        break;
                    }
                }

                if (isBinderDelete && mView != null) {
                    mView.close();
                }
                break;
            case 136: {
                UserBinder userBinder = (UserBinder) event.getSource();
                if (userBinder == null || binder == null) {
                    break;
                }

                // Only events for this same binder change the view; the event tag carries the new
                // name.
                if (BinderUtil.isSameUserBinder(userBinder, binder)) {
                    String newBinderName = (String) event.getTag();
                    if (mView != null) {
                        mView.setBinderName(newBinderName);
                    }
                }
                break;
            }
            case 165: {
                UserBinder userBinder = (UserBinder) event.getSource();
                if (userBinder == null || binder == null) {
                    break;
                }

                if (BinderUtil.isSameUserBinder(userBinder, binder)) {
                    // The tag carries the new cover path, applied only when the event names this
                    // binder.
                    String newCoverPath = (String) event.getTag();
                    if (mView != null) {
                        mView.setBinderCover(newCoverPath);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void duplicateBinder(String newName) {
        if (interactor != null) {
            // On success the view is told and closed; errors are only logged, so the screen stays
            // open.
            interactor.duplicateBinder(newName, new Interactor.Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder response) {
                    Log.d(TAG, "duplicateBinder onCompleted");
                    if (mView != null) {
                        mView.onDuplicateBinderSuccess();
                        mView.close();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public boolean handleInviteMembers() {
        // This and the next two hooks return false, leaving invites, profile clicks and SDK
        // profile handling to the default flow.
        return false;
    }

    @Override
    public boolean handleClickOnProfile(BinderMember member) {
        return false;
    }

    @Override
    public boolean hasSDKUserProfileCallback() {
        return false;
    }

    @Override
    public void checkExistBots() {
        MyProfileInteractorImpl.getInstance().fetchAllBots(new Interactor.Callback<List<BizGroupMember>>() {
            @Override
            public void onCompleted(List<BizGroupMember> response) {
                // Only the absence of bots is reported. A non-empty list leaves the view
                // untouched, while an error is treated the same as no bots.
                if (response == null || response.size() == 0) {
                    if (mView != null) {
                        mView.existBots(false);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (mView != null) {
                    mView.existBots(false);
                }
            }
        });
    }

    /**
     * Each privilege key is optional, so a missing key leaves that field unchanged, possibly null.
     * The view is told to show privileges on both success and error.
     */
    private void loadPrivileges() {
        if (interactor != null) {
            interactor.fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> response) {
                    if (response.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (BinderMemberPrivileges) response.get("board_owner_privileges");
                    }
                    if (response.containsKey("board_editor_privileges")) {
                        editorPrivileges = (BinderMemberPrivileges) response.get("board_editor_privileges");
                    }
                    if (response.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (BinderMemberPrivileges) response.get("board_viewer_privileges");
                    }

                    if (mView != null) {
                        mView.showBinderMemberPrivileges();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, message);
                    // fall back to default privilege masks
                    ownerPrivileges = new BinderMemberPrivileges(16380L);
                    editorPrivileges = new BinderMemberPrivileges(16364L);
                    viewerPrivileges = new BinderMemberPrivileges(12288L);

                    if (mView != null) {
                        mView.showBinderMemberPrivileges();
                    }
                }
            });
        }
    }

    @Override
    public BinderMemberPrivileges getBinderMemberPrivileges() {
        // Chooses by access type: 300 gives owner privileges, 200 gives editor privileges and any
        // other value gives viewer privileges. For example, access type 200 returns
        // editorPrivileges, which may still be null if the fetch has not completed.
        if (binderObject != null) {
            if (binderObject.getAccessType() == 300)
                return ownerPrivileges;
            else if (binderObject.getAccessType() == 200)
                return editorPrivileges;
            else
                return viewerPrivileges;
        }

        // Before onViewCreate has cached the binder, no privileges are available.
        return null;
    }
}
