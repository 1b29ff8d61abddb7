/*
 * Connects the contacts screen to the contacts interactor, the shared profile interactor and the
 * event bus. Calls must follow a lifecycle: initialize creates the contacts interactor and
 * registers profile and bus callbacks, onViewCreate attaches a view and subscribes to the contact
 * list, onViewDestroy detaches it, and cleanup releases everything. The view field is the shared
 * state: async results and bus events are forwarded to it only while it is set. Calls and meets go
 * through LiveMeetManager, and invitee additions and removals are broadcast on the bus instead of
 * being applied to the view directly.
 */
package com.belrazo.binder.ui.contacts;

import android.text.Editable;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactsPresenterImpl implements MyProfileInteractor.OnMyProfileCallback, UserContactsInteractor.OnUserContactCallback, ContactsPresenter {

    private static final String logTag = ContactsPresenterImpl.class.getSimpleName();

    /**
     * Set by onViewCreate and cleared by onViewDestroy; every callback checks it for null because
     * interactor, call and bus results can arrive after the view is gone.
     */
    private ContactsView view;

    /**
     * Created in initialize and set to null in cleanup; while it is null, onViewCreate skips
     * subscribing and addContact throws.
     */
    private UserContactsInteractor contactsInteractor;
    private MyProfileInteractor myProfileInteractor;

    @Override
    public void initialize(Void data) {
        contactsInteractor = new UserContactsInteractorImpl();
        // Passing this makes the contact created, updated and deleted callbacks below arrive on
        // this presenter.
        contactsInteractor.init(SdkFactory.getBinderSdk(), this);
        // A shared singleton, so cleanup only removes this presenter's callback rather than
        // cleaning up the interactor.
        myProfileInteractor = MyProfileInteractorImpl.getInstance();
        myProfileInteractor.addMyProfileCallback(this);
        // Needed for onSubscribeEvent to receive events; it is undone by unregister in cleanup, so
        // the two calls must stay paired.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onViewCreate(ContactsView view1) {
        this.view = view1;

        if (contactsInteractor != null) {
            // Each completion delivers the whole collection and replaces the list; it is copied
            // into an ArrayList of EntityBase because setListItems takes that type.
            contactsInteractor.subscribe(new Interactor.Callback<Collection<UserContact>>() {
                @Override
                public void onCompleted(Collection<UserContact> response) {
                    if (view != null) {
                        ArrayList<EntityBase> contacts = new ArrayList<EntityBase>();
                        contacts.addAll(response);
                        view.setListItems(contacts);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void cleanup() {
        // After cleanup, addContact throws IllegalStateException until initialize runs again.
        if (contactsInteractor != null) {
            contactsInteractor.cleanup();
            contactsInteractor = null;
        }

        if (myProfileInteractor != null) {
            myProfileInteractor.removeMyProfileCallback(this);
            myProfileInteractor = null;
        }

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void addContact(String email) {
        if (contactsInteractor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }

        if (view != null) {
            view.showProgress();
        }

        // Only the email is set on the value object sent to the interactor.
        UserContactVO value = new UserContactVO();
        value.setEmail(email);
        contactsInteractor.addContact(value, new Interactor.Callback<UserContact>() {
            @Override
            public void onCompleted(UserContact response) {
                if (view != null) {
                    view.hideProgress();
                    view.onAddContactSuccess(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Only the error code reaches the view; the message is dropped.
                if (view != null) {
                    view.hideProgress();
                    view.onAddContactFailed(errorCode);
                }
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Each handled id casts the event source to ContactInfo: 102 passes true to
        // updateExistingList, 103 passes false, 104 reports a state change, and any other id is
        // ignored.
        int id = event.getId();
        switch (id) {
            case 102:
                ContactInfo invitee = (ContactInfo) event.getSource();
                if (view != null) {
                    view.updateExistingList(true, invitee);
                }
                break;
            case 103:
                ContactInfo inviteeDeleted = (ContactInfo) event.getSource();
                if (view != null) {
                    view.updateExistingList(false, inviteeDeleted);
                }
                break;
            case 104:
                ContactInfo inviteeItem = (ContactInfo) event.getSource();
                if (view != null) {
                    view.onInviteeStateChanged(inviteeItem);
                }
                break;
            default :
        }
    }

    @Override
    public void notifyInviteeAdded(ContactInfo item) {
        // The view is not updated here; it changes only if a bus event with a handled id comes
        // back through onSubscribeEvent.
        ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_ADD_INVITEE);
        BusProvider.getInstance().post(evt);
    }

    @Override
    public void notifyInviteeRemoved(ContactInfo item) {
        ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_REMOVE_INVITEE);
        BusProvider.getInstance().post(evt);
    }


    @Override
    public void startAudioCall(final UserObject contact) {
        // A null contact is logged and ignored, with no progress shown.
        if (contact == null) {
            Log.w(logTag, "startAudioCall: obj is null!");
            return;
        }

        // With VOIP a one-to-one audio call starts; otherwise a meet starts and the contact is
        // invited to it.
        if (MXUIFeatureConfig.hasVOIP()) {
            if (view != null) {
                view.showAudioCallProgress();
            }

            LiveMeetManager.getInst().startAudioCall(null, new UserImpl(contact), null, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession result) {
                    // The session is stored in the call manager before navigating to the call
                    // screen.
                    MXAudioCallManager.getInstance().setCallSession(result);
                    
                    if (view != null) {
                        view.navigateToCall(contact);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showCallFailedAlert();
                        view.hideProgress();
                    }
                }
            });
        } else {

            if (view != null) {
                view.showStartMeetProgress();
            }

            // The meet topic is a string resource formatted with the current user's name.
            String meetTopic = ApplicationDelegate.getString(R.string._Meet, MyProfileInteractorImpl.getInstance().getCurrentUser().getName());
            LiveMeetManager.getInst().startMeet(meetTopic, null, new LiveMeetManager.OnMeetStartCallback() {
                @Override
                public void onMeetStarted(String meetId) {
                    InviteesVO invitees = new InviteesVO();
                    List<String> emails = new ArrayList<>();
                    // The email is preferred; the user id is used only when the email is null or
                    // empty. For example, an email of "" leaves emails empty, so userIds becomes a
                    // one-item list with the contact's id.
                    if (StringUtils.isNotEmpty(contact.getEmail())) {
                        emails.add(contact.getEmail());
                    }

                    invitees.setEmails(emails);

                    if (emails.isEmpty()) {
                        List<String> userIds = new ArrayList<>();
                        userIds.add(contact.getUserId());
                        invitees.setUserIds(userIds);
                    }
                    // The invite result is not observed; navigation to the meet happens right away
                    // either way.
                    LiveMeetManager.getInst().invite(invitees, null, null);

                    if (view != null) {
                        view.navigateToMeet();
                        view.hideProgress();
                    }
                }

                @Override
                public void onMeetStartFailed(int errCode, String errMsg) {
                    // Unlike a failed audio call, a failed meet start only hides progress and
                    // shows no alert.
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Does not create the chat itself. It builds the invitees from the contact's email, or its user
     * id when it has none, and hands them to the view to navigate.
     */
    @Override
    public void startChat(final UserObject contact) {
        if (contact == null) {
            return;
        }

        // This method shows progress but never hides it.
        if (view != null) {
            view.showProgress();
        }

        InviteesVO invitees = new InviteesVO();
        List<String> emails = new ArrayList<>();
        if (StringUtils.isNotEmpty(contact.getEmail())) {
            emails.add(contact.getEmail());
        }
        invitees.setEmails(emails);

        if (emails.isEmpty()) {
            List<String> userIds = new ArrayList<>();
            userIds.add(contact.getUserId());
            invitees.setUserIds(userIds);
        }

        if (view != null) {
            view.navigateToChat(invitees, contact);
        }
    }

    @Override
    public void makeCall(UserObject callee, String phoneNumber) {
        if (callee == null) {
            Log.w(logTag, "makeCall: callee is not null!");
            return;
        } else if (StringUtils.isEmpty(phoneNumber)) {
            Log.w(logTag, "make call failed for the num is null");
            return;
        }
    }

    /**
     * Incremental updates from the interactor, unlike the full list delivered to the subscription
     * in onViewCreate.
     */
    public void onContactsCreated(List<UserContact> contacts) {
        if (view != null) {
            view.notifyItemsAdded(toEntityList(contacts));
        }
    }

    public void onContactsUpdated(List<UserContact> contacts) {
        if (view != null) {
            view.notifyItemsUpdated(toEntityList(contacts));
        }
    }

    public void onContactsDeleted(List<UserContact> contacts) {
        if (view != null) {
            view.notifyItemsDeleted(toEntityList(contacts));
        }
    }

    /**
     * Copies into a new list because a List of UserContact cannot be passed where a List of
     * EntityBase is expected.
     */
    private List<EntityBase> toEntityList(List<UserContact> from) {
        List<EntityBase> userObjects = new ArrayList<>(from.size());
        userObjects.addAll(from);
        return userObjects;
    }

    public void onProfileUpdated() {
    }

    public void onEmailVerified() {
    }

    public void onUserOrgUpdated() {
        if (view != null) {
            // Org membership and name are read from the profile interactor at the time of the
            // callback.
            view.onUserOrgUpdated(myProfileInteractor.isOrgMember(), myProfileInteractor.getOrgName());
        }
    }

    public void onTagUpdated(MxTag tag) {
    }

    public void onMeetRoomUpdated(BinderObject newRoom) {
    }

    public void onUserUpgrading() {
    }

    public void onUserUpgradeCompleted() {
    }

    public void onOrgUpToDate() {
    }

    @Override
    public void onCustomLabelChanged(Editable s) {
    }

    @Override
    public void fetchAllBots() {
        // Uses the singleton directly instead of the field, so the call does not depend on
        // initialize having run.
        MyProfileInteractorImpl.getInstance().fetchAllBots(new Interactor.Callback<List<BizGroupMember>>() {
            @Override
            public void onCompleted(List<BizGroupMember> response) {
                // A null response leaves the bots unchanged, but an error passes null to the view.
                if (response != null && view != null) {
                    view.setBots(response);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.setBots(null);
                }

                Log.i(logTag, "errorCode=" + errorCode + " ,message==" + message);
            }
        });
    }

    @Override
    public void onUserLoading() {
    }

    @Override
    public void onUserLoadCompleted() {
    }
}
