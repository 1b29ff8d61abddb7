/*
 * Maps an integer action type to two things. updateActionBar decides how an action bar's right
 * button looks, and handleAction decides what work runs for that action, so callers pass the same
 * type to both. Many handlers post a Message on the EventBus or notify a shared model singleton,
 * then finish the activity. Others open a stacked fragment, start a meet, or return selected
 * member ids as an activity result. Type 6 has a handler but no button case, and unknown types do
 * nothing in either method. The class keeps no state besides its lazily created singleton.
 */
package com.belrazo.binder.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.InviteToBinderViewModel;
import com.belrazo.binder.board.ContactInviteModel;
import com.belrazo.binder.board.MemberSelectionModel;
import com.belrazo.binder.board.ScheduleMeetModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.ContactListHelper;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.timeline.ReviewFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

import java.util.ArrayList;
import java.util.List;

/**
 * Member Action Handler
 */

public class MemberActionHandler {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile MemberActionHandler instance = null;

    /**
     * get MemberActionHandler instance
     * @return MemberActionHandler
     */
    public static MemberActionHandler getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed it from each creating one.
        if (null == instance) {
            synchronized (MemberActionHandler.class) {
                if (null == instance) {
                    instance = new MemberActionHandler();
                }
            }
        }
        return instance;
    }

    /**
     * handle updating action bar
     * @param actionBar
     * @param actionType
     * @param extras
     */
    public void updateActionBar(ActionBarView actionBar, int actionType, boolean extras) {
        // For most types, extras decides whether the right button is shown or hidden; types 1, 3
        // and 13 always show it, whatever extras is.
        switch (actionType) {
            case 1:
                actionBar.showRightButtonAsNormal(R.string.Next);
                break;
            case 2:
                if (extras)
                    actionBar.showRightButtonAsNormal(R.string.Create);
                else
                    actionBar.hideRightButton();
                break;
            case 3:
                // Only types 3, 5, 7 and 8 set the button's text color; the other types leave the
                // color unchanged.
                actionBar.setRightButtonTextColor(ApplicationDelegate.getColor2(R.color.belrazo_orange));
                actionBar.showRightButtonAsNormal(R.string.Start);
                break;
            case 4:
            // These four share the Invite label but not their work: 4 and 10 reload invitees,
            // while 11 and 14 each post a different message.
            case 10:
            case 11:
            case 14:
                if (extras)
                    actionBar.showRightButtonAsNormal(R.string.Invite);
                else
                    actionBar.hideRightButton();
                break;
            case 5:
                actionBar.setRightButtonTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
                if (extras)
                    actionBar.showRightButtonAsNormal(R.string.Invite);
                else
                    actionBar.hideRightButton();
                break;
            case 7:
                actionBar.setRightButtonTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
                if (extras)
                    actionBar.showRightButtonAsNormal(R.string.Invite);
                else
                    actionBar.hideRightButton();
                break;
            case 8:
                actionBar.setRightButtonTextColor(ApplicationDelegate.getColor2(R.color.belrazo_blue));
                if (extras)
                    actionBar.showRightButtonAsNormal(R.string.Invite);
                else
                    actionBar.hideRightButton();
                break;
            case 9:
                if (extras)
                    actionBar.showRightButtonAsNormal(R.string.Send);
                else
                    actionBar.hideRightButton();
                break;
            case 12:
                if (extras)
                    actionBar.showRightButtonAsNormal(R.string.Next);
                else
                    actionBar.hideRightButton();
                break;
            case 13:
                actionBar.showRightButtonAsNormal(R.string.Create);
                break;
            default:
                break;
        }
    }

    /**
     * handle the action of the given type
     * @param activity
     * @param actionType
     * @param args
     */
    public void handleAction(Activity activity, int actionType, Bundle args) {
        // Each case delegates to one private or static helper; types without a case, including 6's
        // missing counterpart in updateActionBar, fall through to do nothing.
        switch (actionType) {
            case 1:
                openContactsStack(activity, args);
                break;
            case 2:
                sendEvent147(activity);
                break;
            case 3:
                startMeet(activity);
                break;
            case 4:
            case 10:
                endSession(activity);
                break;
            case 5:
                inviteSelectedContacts(activity);
                break;
            case 6:
                showInviteDialog(activity);
                break;
            case 7:
                dismissPendingDialog(activity);
                break;
            case 8:
                dismissContactPicker(activity);
                break;
            case 9:
                returnSelectedMembers(activity, args);
                break;
            case 11:
                sendEvent211(activity);
                break;
            case 12:
                openSelectBinder(activity);
                break;
            case 13:
                sendEvent225(activity);
                break;
            case 14:
                sendEvent227(activity);
                break;
            default:
                break;
        }
    }

    /**
     * Posts a bare message with this code and closes the screen; the 211 and 147 handlers follow
     * the same pattern.
     */
    private void sendEvent227(Activity activity) {
        Message msg = new Message(227);
        EventBus.getInstance().post(msg);
        finishActivity(activity);
    }

    /**
     * Opens the binder picker in a new stacked activity; unlike most handlers, this one does not
     * finish the current activity.
     */
    private void openSelectBinder(Activity activity) {
        AppUtils.startStackActivityWithFragment(activity, MXStackActivity.class,
                SelectBinderFragment2.class, null);
    }

    private void sendEvent211(Activity activity) {
        Message msg = new Message(211);
        EventBus.getInstance().post(msg);
        finishActivity(activity);
    }


    /**
     * Public wrapper that every finishing handler here routes through.
     */
    public void finishActivity(Activity activity) {
        AppUtils.finishActivity(activity);
    }

    private void sendEvent147(Activity activity) {
        Message msg = new Message(147);
        EventBus.getInstance().post(msg);
        finishActivity(activity);
    }

    /**
     * The incoming Bundle is handed on to the new fragment unchanged, so its contents become that
     * fragment's arguments.
     */
    private void openContactsStack(Activity activity, Bundle extras) {
        AppUtils.startStackActivityWithFragment(activity, MXStackActivity.class,
                ReviewFragment.class, extras);
    }

    /**
     * With no user key in UserContactModel, the handler logs and returns without posting, so the
     * activity stays open.
     */
    private void sendEvent225(Activity activity) {
        String userkey = UserContactModel.getInstance().getUserKey();
        if(TextUtils.isEmpty(userkey)) {
            Logger.error("InviteMemberController", "inviteToNewTeam(), team name is empty");
            return;
        }

        Message msg = new Message(225);
        EventBus.getInstance().post(msg);
        finishActivity(activity);
    }

    /**
     * Static, and titles the call with the current user's formatted name. The live meet screen
     * opens only from the success callback; a failure does nothing and leaves the caller's screen
     * as it is.
     */
    public static void startMeet(final Activity activity) {
        MeetManager.startCall2(ApplicationDelegate.getFormattedString(R.string._Meet, UserProfileModel.getInstance().getUserName()), null, null, null, new MeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String sessionKey, BoardBase session) {
                LiveMeetActivity.startLiveMeet2(activity);
            }

            @Override
            public void onMeetStartFailed(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Notifies the contact model kept for type 8 that it is cleared, if such a model exists,
     * before closing.
     */
    private void dismissContactPicker(Activity activity) {
        InviteContactsModel contactModel = ContactListHelper
                .getDataForType(8);
        if (contactModel != null)
            contactModel.notifyCleared();

        finishActivity(activity);
    }

    private void inviteSelectedContacts(Activity activity) {
        // The activity finishes first. Invites go out afterwards from the shared CreateMeetModel,
        // and only while a meet session exists.
        finishActivity(activity);
        if (MeetManager.getMeetSession() != null) {
            List<ContactItem<?>> selections = CreateMeetModel.getInstance().getContacts();
            if (selections != null) {
                List<String> emailList = new ArrayList<String>();
                List<String> phoneNumbers = new ArrayList<String>();
                List<String> teamIdList = new ArrayList<String>();
                for (ContactItem<?> contactitem : selections) {
                    if (contactitem == null)
                        continue;

                    // Group items contribute their group id. Other contacts go by email when
                    // present, else by phone number, and contacts with neither are dropped.
                    // Example: a contact with an empty label and a non-empty secondary sort key
                    // lands only in phoneNumbers.
                    if (contactitem.isGroupItem()) {
                        teamIdList.add(((BinderGroup) contactitem.getData()).getGroupId());
                    } else {
                        String email = contactitem.getLabel();
                        String phoneNumber = contactitem.getSecondarySortKey();
                        if (!TextUtils.isEmpty(email)) {
                            emailList.add(email);
                        } else if (!TextUtils.isEmpty(phoneNumber)) {
                            phoneNumbers.add(phoneNumber);
                        }
                    }
                }
                MeetManager.getMeetSession().inviteParticipants2(emailList, teamIdList, phoneNumbers);
            }
        }
    }

    private void showInviteDialog(Activity activity) {
        // The progress overlay goes up before submitting. On false it is dismissed and the
        // activity closed here; on true neither happens in this method.
        ProgressHud.showEmpty(activity);
        if (!ContactInviteModel.getInstance().submitInvites()) {
            ProgressHud.dismiss2();
            finishActivity(activity);
        }
    }

    private void endSession(Activity activity) {
        // Asks the shared invite model to reload its invitees, then closes.
        InviteToBinderViewModel.getInstance().loadInvitees();
        finishActivity(activity);
    }

    private void dismissPendingDialog(Activity activity) {
        InviteContactsModel contactModel = ScheduleMeetModel.getInstance().getContactModel();
        if (contactModel != null)
            contactModel.notifyCleared();

        finishActivity(activity);
    }

    private void returnSelectedMembers(Activity activity, Bundle extras) {
        List<String> ids = MemberSelectionModel.getInstance().getMemberIds();
        // Copied into an ArrayList because putStringArrayListExtra needs that type. The ids travel
        // under the key data, and the incoming extras are merged into the same Intent.
        ArrayList<String> emails = new ArrayList<String>(ids); // convert the interface list to ArrayList
        Intent data = new Intent();
        data.putStringArrayListExtra("data", emails);
        data.putExtras(extras);
        setResultAndFinish(activity, Activity.RESULT_OK, data);
    }

    private void setResultAndFinish(Activity activity, int resultCode, Intent data) {
        AppUtils.setResultAndFinish(activity, resultCode, data);
    }
}
