/*
 * Turns an incoming intent's data URI into one in-app action and carries it out. getUriAction2
 * classifies the URI by its query parameters, and process2 dispatches to a handler for joining a
 * meet, joining a binder from an invitation token, adding a contact, viewing a binder from a
 * digest email, or scheduling a meet. Four of these actions share one pattern. The entry method
 * resets the static retryCount. When offline, it shows a progress HUD and posts a delayed message
 * to the static retryHandler, which later calls the matching Directly method; when online, the
 * Directly method runs at once. Outcomes are shown as alerts only when the context is a
 * MediaPickerActivity.
 */
package com.belrazo.binder.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.MeetListViewModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfileModel;
import com.belrazo.binder.activity.MediaPickerActivity;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ProgressHud;

import java.util.Map;

public class SchemeHandler {

    /**
     * Result of getUriAction2. VIEW can be returned there, but process2 has no branch for it, so
     * it ends in the default case like NONE.
     */
    public enum UriAction {
        NONE,
        VIEW,
        JOIN_BINDER,
        JOIN_MEET,
        ADD_CONTACT,
        VIEW_FROM_DIGEST_EMAIL,
        MEET_SCHEDULE
    }

    /**
     * Shared by all four deferred actions: each entry method resets it to 0, each offline recheck
     * adds 1, and an online check resets it, so overlapping deferred actions count against the
     * same limit.
     */
    private static int retryCount;
    /**
     * Message what codes are 0 join meet, 1 join binder, 2 meet schedule and 3 view from digest
     * email, and obj is an Object[] of {Context, Intent}; the no-argument Handler constructor
     * binds to the Looper of the thread that loads this class.
     */
    private static Handler retryHandler;
    static {
        // Retries a deferred action every 10 seconds, up to three times, until the client is online.
        retryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                // Trace with the client offline throughout: the entry method posts at 10 s with
                // retryCount 0. Checks at 10, 20 and 30 s raise it to 1, 2 and 3 and repost. The
                // check at 40 s raises it to 4, dismisses the HUD and shows a failure toast, so
                // four checks run before giving up.
                switch (msg.what) {
                    case 0:
                        if (ApplicationDelegate.isOnline()) {
                            retryCount = 0;
                            // Drops any other pending message of the same kind, such as one queued
                            // by a second link that arrived while offline.
                            retryHandler.removeMessages(0);
                            Object[] args = (Object[]) msg.obj;
                            // args[0] is the Context and args[1] the Intent stored by the entry
                            // method.
                            if ((args != null) && (args.length > 1))
                                joinMeetDirectly2((Context) args[0], (Intent) args[1]);
                        }
                        else
                        {
                            retryCount += 1;
                            // The handled message is recycled by the Looper after dispatch, so
                            // Message.obtain(msg) posts a copy carrying the same what and obj
                            // instead of reusing it.
                            if (retryCount <= 3)
                                retryHandler.sendMessageDelayed(Message.obtain(msg), 10000L);
                            else {
                                ProgressHud.dismiss2();
                                // Meet joins report Join_Failed, while the other three kinds
                                // report the generic Failed string.
                                AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Join_Failed);
                            }
                        }
                        break;
                    // Same retry flow, ending in joinBinderDirectly2.
                    case 1:
                        if (ApplicationDelegate.isOnline()) {
                            retryCount = 0;
                            retryHandler.removeMessages(1);
                            Object[] args = (Object[]) msg.obj;
                            if ((args != null) && (args.length > 1))
                                joinBinderDirectly2((Context) args[0], (Intent) args[1]);
                        }
                        else
                        {
                            retryCount += 1;
                            if (retryCount <= 3)
                                retryHandler.sendMessageDelayed(Message.obtain(msg), 10000L);
                            else {
                                ProgressHud.dismiss2();
                                AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed);
                            }
                        }
                        break;
                    // Meet schedule retry, queued by scheduleMeet.
                    case 2:

                        if (ApplicationDelegate.isOnline()) {
                            retryCount = 0;
                            retryHandler.removeMessages(2);
                            Object[] args = (Object[]) msg.obj;
                            if ((args != null) && (args.length > 1))
                                meetScheduleDirectly2((Context) args[0], (Intent) args[1]);
                        }
                        else
                        {
                            retryCount += 1;
                            if (retryCount <= 3)
                                retryHandler.sendMessageDelayed(Message.obtain(msg), 10000L);
                            else {
                                ProgressHud.dismiss2();
                                AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed);
                            }
                        }
                        break;
                    // Digest-email view retry, queued by viewFromDigestEmail.
                    case 3:

                        if (ApplicationDelegate.isOnline()) {
                            retryCount = 0;
                            retryHandler.removeMessages(3);
                            Object[] args = (Object[]) msg.obj;
                            if ((args != null) && (args.length > 1))
                                viewBinderDirectly((Context) args[0], (Intent) args[1]);
                        }
                        else
                        {
                            retryCount += 1;
                            if (retryCount <= 3)
                                retryHandler.sendMessageDelayed(Message.obtain(msg), 10000L);
                            else {
                                ProgressHud.dismiss2();
                                AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * A null intent is logged and ignored before classification, since getUriAction2 dereferences
     * it.
     */
    public static void process2(Context context, Intent intent)
    {
        if (intent == null) {
            Logger.warn("BelrazoSchemeHandler", "process(), intent is empty");
            return;
        }

        SchemeHandler.UriAction action = getUriAction2(intent);
        switch (action) {
            case JOIN_MEET:
                joinMeet3(context, intent);
                break;
            case JOIN_BINDER:
                joinBinder2(context, intent);
                break;
            case ADD_CONTACT:
                // Contact invitations are acted on only for a signed-in user; otherwise the link
                // is dropped with no retry or message.
                if (ApplicationDelegate.isSignedIn())
                    openContactListWithToken2(context, intent);
                break;
            case VIEW_FROM_DIGEST_EMAIL:
                viewFromDigestEmail(context, intent);
                break;
            case MEET_SCHEDULE:
                scheduleMeet(context, intent); break;
            default:
                break;
        }
    }

    private static void scheduleMeet(Context context, Intent intent) {
        retryCount = 0;

        // The HUD shown here is dismissed by meetScheduleDirectly2 once it runs, or by
        // retryHandler after the final failed check.
        if (ApplicationDelegate.isOffline()) {
            ProgressHud.showEmpty(context);
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = new Object[]{ context, intent };
            retryHandler.sendMessageDelayed(msg, 10000L);
        }
        else
            meetScheduleDirectly2(context, intent);
    }

    /**
     * Starts, joins or reports a scheduled meet named by the binderid parameter, and does nothing
     * when the meet is unknown or its session is not active.
     */
    private static void meetScheduleDirectly2(final Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            Logger.error("BelrazoSchemeHandler", "meetScheduleDirectly(), illegal parameters");
            return;
        }
        // Dismissed before the parameter checks so that an early return never leaves the HUD from
        // scheduleMeet on screen.
        ProgressHud.dismiss2();

        Uri data = intent.getData();
        if (data == null)
            return;

        String boardid = data.getQueryParameter("binderid");
        if (TextUtils.isEmpty(boardid)) {
            Logger.warn("BelrazoSchemeHandler", "meetScheduleDirectly(), boardid is empty");
            return;
        }

        // The binderid value is used as the meet name for this lookup.
        BoardItem3 meetInfo = MeetListViewModel.getInstance().findMeetByName(boardid);
        if ((meetInfo == null) || (!meetInfo.isSessionActive())) {
            return;
        }

        // An owner whose session has not started starts it. Anyone whose session has started joins
        // it. A non-owner before the start falls through to the not-started alert.
        if (meetInfo.isCurrentUserOwner() && (!meetInfo.isCurrentSessionStarted())) {
            // The failure callbacks are empty, so a failed start or join shows nothing here; on
            // success the live meet screen opens from the captured context.
            MeetManager.getInstance().startScheduledCall2(meetInfo, new MeetManager.MeetStartListener() {
                @Override
                public void onMeetStartFailed(int errorCode, String positiveBtnTitle)
                {
                }

                @Override
                public void onMeetStarted(String sessionKey, BoardBase boardInfo) {
                    LiveMeetActivity.startLiveMeet2(context);
                }
            });
            return;
        }

        if (meetInfo.isCurrentSessionStarted()) {
            MeetManager.getInstance().joinScheduledCall2(meetInfo, new MeetManager.MeetJoinListener() {
                @Override
                public void onMeetJoinFailed()
                {
                }

                @Override
                public void onMeetJoined(String sessionKey, BoardBase meet) {
                    LiveMeetActivity.joinLiveMeet2(context);
                }
            });
            return;
        }
        if ((context instanceof MediaPickerActivity))
            ((MediaPickerActivity)context).showAlert(R.string.Failed, ApplicationDelegate.getString(R.string.The_Meet_has_not_started));
    }

    private static void viewFromDigestEmail(Context context, Intent intent)
    {
        retryCount = 0;
        if (ApplicationDelegate.isOffline()) {
            ProgressHud.showEmpty(context);
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = new Object[] { context, intent };
            retryHandler.sendMessageDelayed(msg, 10000L);
        }
        else {
            viewBinderDirectly(context, intent);
        }
    }

    /**
     * Opens a binder the user already belongs to. Unlike the other Directly methods, it returns
     * without logging on bad parameters.
     */
    private static void viewBinderDirectly(final Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            return;
        }

        ProgressHud.dismiss2();

        Uri data = intent.getData();
        if (data == null)
            return;

        String boardId = data.getQueryParameter("binderid");
        String userEmail = data.getQueryParameter("email");
        String accountEmail = UserProfileModel.getInstance().getAccountEmail();

        if ((userEmail != null) && (accountEmail != null) && (!userEmail.equalsIgnoreCase(accountEmail))) {
            if ((context instanceof MediaPickerActivity)) {
                ((MediaPickerActivity)context).showAlert(R.string.Failed, ApplicationDelegate.getFormattedString(R.string.The_invitation_was_sent_to_Log_in_as_to_accept_this_invitation, new Object[]{ userEmail, userEmail }));
            }
            return;
        }

        if (CategoryManager.getInstance().findBinderById(boardId) != null) {
            // With no open-chat listener registered, a found binder leads to no action at all.
            if (MXUICustomizer.getOpenChatEventListener() != null) {
                Bundle bundle = new Bundle();
                // Target view 1 reaches the listener in the bundle under this key.
                bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 1);
                MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(boardId, bundle);
            }
        }
        else if ((context instanceof MediaPickerActivity))
            ((MediaPickerActivity)context).showAlert(R.string.Failed, ApplicationDelegate.getString(R.string.This_binder_is_not_in_your_binder_list));
    }

    /**
     * Posts event 155 on the EventBus when the invitation token decodes to the signed-in account's
     * email. A token that fails to parse ends the call.
     */
    private static void openContactListWithToken2(Context context, Intent intent)
    {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String token = data.getQueryParameter("token");
        String accountEmail = UserProfileModel.getInstance().getAccountEmail();
        Map<String, String> ret = ApplicationDelegate.getClient().getBoardService().parseInvitationToken(token);
        if (ret == null) {
            return;
        }
        String email = ret.get("email");
        Logger.info("BelrazoSchemeHandler", "openContactListWithToken(), email = " + email);
        // TextUtils.equals is case-sensitive, unlike the equalsIgnoreCase checks in the join and
        // view paths, and it treats two nulls as equal.
        if (TextUtils.equals(accountEmail, email))
        {
            com.belrazo.binder.event.Message msg = new com.belrazo.binder.event.Message(155);
            EventBus.getInstance().post(msg);
        }
    }

    private static void joinBinder2(Context context, Intent intent) {
        retryCount = 0;
        if (ApplicationDelegate.isOffline()) {
            ProgressHud.showEmpty(context);
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = new Object[] { context, intent };
            retryHandler.sendMessageDelayed(msg, 10000L);
        }
        else {
            joinBinderDirectly2(context, intent);
        }
    }

    /**
     * Decodes the invitation token into boardid and email, checks the email against the account,
     * then looks the board up and alerts according to its member status.
     */
    private static void joinBinderDirectly2(final Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            Logger.error("BelrazoSchemeHandler", "joinBinderDirectly(), illegal parameters");
            return;
        }

        ProgressHud.dismiss2();

        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String token = data.getQueryParameter("token");
        Map<String, String> ret = ApplicationDelegate.getClient().getBoardService().parseInvitationToken(token);
        if (ret == null) {
            return;
        }
        String boardId = ret.get("boardid");
        String userEmail = ret.get("email");
        Logger.info("BelrazoSchemeHandler", "joinBinder(), boardid = " + boardId);
        Logger.info("BelrazoSchemeHandler", "joinBinder(), useremail = " + userEmail);
        String accountEmail = UserProfileModel.getInstance().getAccountEmail();

        if ((userEmail != null) && (accountEmail != null) && (!userEmail.equalsIgnoreCase(accountEmail))) {
            if ((context instanceof MediaPickerActivity)) {
                ((MediaPickerActivity)context).showAlert(R.string.Failed, ApplicationDelegate.getFormattedString(R.string.The_invitation_was_sent_to_Log_in_as_to_accept_this_invitation, new Object[]{ userEmail, userEmail }));
            }
            return;
        }

        // The board is fetched through UserContactModel.getUserById with the decoded boardid, and
        // a null result leads to the not-in-list alert.
        BoardItem3 board = UserContactModel.getInstance().getUserById(boardId);
        if (board != null) {
            // A board still in BOARD_INVITED status gets action alert 110 with the intent. Any
            // other status counts as already accepted, and the alert names the board.
            if (board.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_INVITED) {
                if ((context instanceof MediaPickerActivity))
                    ((MediaPickerActivity)context).showAlertAction(110, intent);
            }
            else if ((context instanceof MediaPickerActivity)) {
                String boardName = board.getBoardName();
                ((MediaPickerActivity)context).showAlert(R.string.Accepted, ApplicationDelegate.getFormattedString(R.string.You_already_accepted_the_Binder, new Object[]{ boardName }), intent);
            }
        }
        else if ((context instanceof MediaPickerActivity))
            ((MediaPickerActivity)context).showAlert(R.string.Failed, ApplicationDelegate.getString(R.string.This_binder_is_not_in_your_binder_list));
    }

    /**
     * Order matters: action values are tested first, then sessioncode, then binderid. view and
     * join match case-insensitively, while add_contact and meetschedule match exactly, and view,
     * join and add_contact also need a non-empty token. For example, action=join with no token but
     * sessioncode=123 falls through to JOIN_MEET. The intent must be non-null.
     */
    public static UriAction getUriAction2(Intent intent)
    {
        Uri data = intent.getData();
        if (data == null)
            return UriAction.NONE;

        String action = data.getQueryParameter("action");
        Logger.info("BelrazoSchemeHandler", "getUriAction(), action = " + action);

        if (("view".equalsIgnoreCase(action)) && (!TextUtils.isEmpty(data.getQueryParameter("token"))))
            return UriAction.VIEW;

        if (("join".equalsIgnoreCase(action)) && (!TextUtils.isEmpty(data.getQueryParameter("token"))))
            return UriAction.JOIN_BINDER;

        if (("add_contact".equals(action)) && (!TextUtils.isEmpty(data.getQueryParameter("token"))))
            return UriAction.ADD_CONTACT;

        if ("meetschedule".equals(action)) {
            return UriAction.MEET_SCHEDULE;
        }

        if (!TextUtils.isEmpty(data.getQueryParameter("sessioncode"))) {
            return UriAction.JOIN_MEET;
        }

        if (!TextUtils.isEmpty(data.getQueryParameter("binderid"))) {
            return UriAction.VIEW_FROM_DIGEST_EMAIL;
        }

        return UriAction.NONE;
    }

    private static void joinMeet3(Context context, Intent intent) {
        retryCount = 0;
        if (ApplicationDelegate.isOffline()) {
            ProgressHud.showEmpty(context);
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = new Object[] { context, intent };
            retryHandler.sendMessageDelayed(msg, 10000L);
        }
        else {
            joinMeetDirectly2(context, intent);
        }
    }

    /**
     * Joins a live meet by the sessioncode parameter; getUriAction2 routes here only when that
     * parameter is non-empty.
     */
    private static void joinMeetDirectly2(final Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            Logger.error("BelrazoSchemeHandler", "joinMeetDirectly(), illegal parameters");
            return;
        }

        ProgressHud.dismiss2();

        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String session_key = data.getQueryParameter("sessioncode");
        Logger.info("BelrazoSchemeHandler", "joinMeet(), session_key = " + session_key);
        // A failed join is ignored, and a successful one opens the live meet screen from the
        // captured context.
        MeetManager.getInstance().joinCallById(session_key, new MeetManager.MeetJoinListener() {
            @Override
            public void onMeetJoinFailed()
            {
            }

            @Override
            public void onMeetJoined(String sessionKey, BoardBase meet) {
                LiveMeetActivity.joinLiveMeet2(context);
            }
        });
    }
}
