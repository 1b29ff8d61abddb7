/*
 * Declares the operations on the current user's binder list and related objects. It covers
 * subscribing to that list, with created, updated and deleted changes pushed to a separately
 * registered OnUserBinderCallback, and one-off lookups by binder id or meeting number. It also
 * covers creating binders, temporary binders and conversations. Per-binder actions include
 * favorite, read, mute, accept, decline, delete, duplicate, invite and notification settings.
 * Public binders of an organization can be followed, and their updates go to their own
 * OnOrgPublicBinderCallback. Most results come back through the Interactor Callback type, while
 * cleanup and the two unsubscribe methods take none.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.MeetingInfo;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;

public interface UserBindersInteractor extends Interactor {

    interface OnUserBinderCallback {

        void onUserBindersCreated(List<UserBinder> userBinders);

        void onUserBindersUpdated(List<UserBinder> userBinders);

        void onUserBindersDeleted(List<UserBinder> userBinders);
    }

    /**
     * Registering this listener is a separate step from subscribe, which takes its own Callback
     * for the collection it returns.
     */
    void setOnUserBinderCallback(OnUserBinderCallback callback);

    void subscribe(boolean retrieveAll, Callback<Collection<UserBinder>> callback);

    /**
     * An alternative to the retrieveAll form, with separate flags for archived and temporary
     * binders.
     */
    void subscribe(boolean includeArchived, boolean includeTemp, Callback<Collection<UserBinder>> callback);

    void unsubscribe();

    void retrieveBinders(boolean retrieveAll, Callback<Collection<UserBinder>> callback);

    void retrieveSimilarBinders(InviteesVO inviteesVO, Callback<List<UserBinder>> callback);

    void queryBinder(@NonNull String binderId, Callback<UserBinder> callback);

    /**
     * queryMeet comes in a form without a passcode and one with it. queryMeetAnonymous always
     * takes a passcode. All three return a UserBinder, while queryMeetingInfo returns a
     * MeetingInfo instead.
     */
    void queryMeet(@NonNull String number, Callback<UserBinder> callback);

    void queryMeet(@NonNull String number, String passcode, Callback<UserBinder> callback);

    void queryMeetAnonymous(@NonNull String number, String passcode, Callback<UserBinder> callback);

    void queryMeetingInfo(String number, String passcode, Callback<MeetingInfo> callback);

    void createBinder(String name, Callback<UserBinder> callback);

    void createTempBinder(Callback<UserBinder> callback);

    void createBinder(String name, boolean notify, boolean waitUntilJoin, Callback<UserBinder> callback);

    /**
     * Deprecated. The next overload adds a notify flag.
     */
    @Deprecated
    void startConversation(InviteesVO inviteesVO, Callback<UserBinder> callback);

    void startConversation(InviteesVO inviteesVO, boolean notify, Callback<UserBinder> callback);

    void retrieveConversations(InviteesVO inviteesVO, Callback<List<UserBinder>> callback);

    void cleanup();

    void markBinderAsFavorite(UserBinder userBinder, boolean favorite, Callback<Void> callback);

    void markBinderAsRead(UserBinder userBinder, Callback<Void> callback);

    void mute(UserBinder userBinder, boolean mute, Callback<Void> callback);

    void acceptBinder(UserBinder userBinder, Callback<Void> callback);

    void declineBinder(UserBinder userBinder, Callback<Void> callback);

    void deleteBinder(UserBinder userBinder, Callback<Void> callback);

    void duplicateBinder(@NonNull UserBinder userBinder, @NonNull String binderName, Callback<UserBinder> callback);

    /**
     * sender_msg_enabled is an int passed alongside the sender message, together with the same
     * notify and waitUntilJoin switches that createBinder takes.
     */
    void inviteMembers(@NonNull UserBinder userBinder, @NonNull InviteesVO invitees,
                       int sender_msg_enabled, String senderMsg, boolean notify, boolean waitUntilJoin, Callback<Void> callback);

    /**
     * The answer of checkIfExistExternalMembers: a restriction flag plus an InviteesVO handed back
     * for review.
     */
    interface OnRestrictCallback {
        void onCompleted(boolean isRestrict, InviteesVO reviewInviteeVO);
    }

    void checkIfExistExternalMembers(InviteesVO vo, OnRestrictCallback callback);

    void fetchUserBinder(@NonNull String binderId, Callback<UserBinder> callback);

    void setNotificationLevel(UserBinder userBinder, int notifyLevel, Callback<Void> callback);

    interface OnOrgPublicBinderCallback {
        void onUpdated(Collection<OrgPublicBinder> binders);
    }

    /**
     * As with OnUserBinderCallback, this listener is registered apart from the subscribe call
     * whose Callback returns the initial collection.
     */
    void setOnOrgPublicBinderCallback(OnOrgPublicBinderCallback callback);

    /**
     * Subscribe org public binders.
     *
     * @param orgId
     * @param callback
     */
    void subscribeOrgPublicBinders(@NonNull String orgId, Callback<Collection<OrgPublicBinder>> callback);

    void unsubscribeOrgPublicBinders();

    /**
     * Follow an org public binder.
     *
     * @param orgId
     * @param publicBinder
     * @param callback
     */
    void followOrgPublicBinder(@NonNull String orgId, @NonNull OrgPublicBinder publicBinder, Callback<Void> callback);

    /**
     * unfollow an org public binder.
     *
     * @param publicBinder
     * @param callback
     */
    void unfollowOrgPublicBinder(@NonNull OrgPublicBinder publicBinder, Callback<Void> callback);

    void applyDefaultNotificationSettings(UserBinder userBinder, Callback<Void> callback);

    void createACDSRBinder(String name, String description, long dueDate, boolean enableVideo, boolean waitUntilJoin, Callback<UserBinder> callback);

    void setEnabledTime(UserBinder userBinder, long till_epoch, Callback<Void> callback);

    /**
     * createTempBoard and deleteTempBoard form a pair, and the delete takes no binder argument.
     */
    void createTempBoard(Callback<UserBinder> callback);

    void deleteTempBoard(Callback<Void> callback);

    void retrieveContentLibraryBinders(Callback<List<BinderObject>> callback);
}
