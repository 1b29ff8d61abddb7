/*
 * Turns incoming scheme-URI intents into app actions. getUriAction classifies the URI by its query
 * parameters, and process dispatches on that result. The file-share view, binder join, org join
 * and inviter flows end by posting an ActionEvent with a Bundle on BusProvider's bus. The e-sign
 * and waiting-room flows show a fragment through UIDevice. Meet joins go through checkJoin, which
 * hands off to createRoomUser or joinMeet. All state is static: one Handler and two retry
 * counters, and every retry is re-posted after 1000 ms.
 */
package com.belrazo.binder.ui.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.util.ViewTokenHelper;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.sign.AnonymousSignWelcomeFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.meetroom.AnonymousWaitingRoomFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

public class MXSchemeHandler {
    private static final String logTag = MXSchemeHandler.class.getSimpleName();

    public static String scheme = "belrazo";

    public static final String EXTRA_USER_NAME    = "username";
    public static final String EXTRA_SRC_INTENT   = "srcIntent";

    /**
     * Result of getUriAction. NONE means the intent has no data or no rule matched.
     */
    public enum URIAction {
        NONE,
        VIEW,
        JOIN_BINDER,
        JOIN_ORG,
        JOIN_MEET,
        ADD_CONTACT,
        VIEW_FROM_DIGEST_EMAIL,
        MEET_SCHEDULE,
        ESIGN
    }

    /**
     * Never instantiated; every member is static.
     */
    private MXSchemeHandler() {
    }

    /**
     * Posts the progress HUD and the delayed checkJoin and joinMeet retries. new Handler() binds
     * to the Looper of the thread that first initializes this class.
     */
    private static Handler handler = new Handler();

    /**
     * Shared by two paths: the file-share token retry in openSharedView and the wait-for-online
     * loop in joinMeet. A success in openSharedView resets it, and so does an online check in
     * joinMeet.
     */
    private static int joinMeetRetries = 0;

    /**
     * Process scheme URI Intent
     *
     * @return True - Done with Intent; otherwise return False.
     */
    public static boolean process(final Context context, Intent intent) {

        // A null intent is reported as not handled, and nothing else runs.
        if (intent == null) {
            Log.w(logTag, "process(), intent is empty");
            return false;
        }

        // getUriAction checks its rules in a fixed order, so the first matching rule decides which
        // case runs here.
        switch (getUriAction(intent)) {
            case JOIN_MEET:
                final Uri uri = intent.getData();
                // Even without data the meet case reports the intent as handled.
                if (uri == null) return true;

                // The HUD is posted rather than shown inline. Later callbacks in checkJoin,
                // createRoomUser and joinMeet dismiss it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MXProgressHUD.show(context, ApplicationDelegate.getString(R.string.Joining));
                    }
                });
                // This is the same non-empty parameter that made getUriAction return JOIN_MEET.
                String session_key = uri.getQueryParameter("sessioncode");
                checkJoin(context, intent, session_key);

                // JOIN_MEET is the only case that returns true. The join itself finishes
                // asynchronously.
                return true;

            case VIEW:
                // The lookup chain starts here, but the intent is still reported as not handled.
                openSharedView(intent.getData());
                return false;

            case JOIN_BINDER:
                joinBinder(intent);
                return false;

            case JOIN_ORG:
                joinOrg(intent);
                return false;

            case ESIGN:
                openSignWelcome(intent);
                // break leaves the switch and reaches the final return false.
                break;
            // These three actions are recognized but do nothing here and report the intent as not
            // handled.
            case ADD_CONTACT:
            case MEET_SCHEDULE:

            case VIEW_FROM_DIGEST_EMAIL:
                return false;
        }
        // Reached for NONE, which has no case, and for ESIGN.
        return false;
    }

    private static void openSignWelcome(Intent srcIntent) {
        Bundle bundle = new Bundle();
        // Unlike the other flows, this stores the whole URI string rather than its token
        // parameter.
        bundle.putString("key_view_token", srcIntent.getDataString());
        bundle.putBoolean("chat", true);
        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), AnonymousSignWelcomeFragment.class.getName(), bundle, null);
    }

    /**
     * Chains four asynchronous calls. readViewBinder turns the token into a map of board ids. The
     * original board id resolves to the user's binder, and the access board id is used to query
     * the shared file. The binder status then picks an event. Only a failure of the first call is
     * retried; later failures show an alert once.
     */
    private static void openSharedView(final Uri uri) {
        // A missing token is passed on as null. getUriAction returns VIEW whenever the action is
        // fileShare, even without a token.
        String token = uri.getQueryParameter("token");
        // sequence stays a string for the event bundles and is parsed to a long only for the file
        // query.
        final String sequence = uri.getQueryParameter("sequence");
        final String client_uuid = uri.getQueryParameter("client_uuid");
        ViewTokenHelper.readViewBinder(token, new Interactor.Callback<Map<String, String>>() {

            @Override
            public void onCompleted(Map<String, String> maps) {
                // Resets the retry count shared with joinMeet, so a later meet join starts
                // counting from zero.
                joinMeetRetries = 0;
                // original_board_id locates the user's own binder. access_board_id is used for the
                // file query and the anonymous-member lookup.
                final String originalBoardId = maps.get("original_board_id");
                BinderUtil.getUserBinderFromBinderId(originalBoardId, new Interactor.Callback<UserBinder>() {

                    @Override
                    public void onCompleted(final UserBinder userBinder) {
                        // The returned BinderFile is not read. Success of this query only lets the
                        // status branch run.
                        ViewTokenHelper.queryAnonymounsFileByBoard(maps.get("access_board_id"), parseSequence(sequence), client_uuid, new Interactor.Callback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile binderFile) {
                                // Status 10 posts event 178, which also carries the view token.
                                // Status 0 posts event 176 without it. Any other status goes to
                                // the inviter lookup.
                                if (userBinder.getStatus() == 10) {
                                    ActionEvent evt = new ActionEvent(178);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("key_binder_id", originalBoardId);
                                    bundle.putString("key_file_sequence", sequence);
                                    bundle.putString("key_client_id", client_uuid);
                                    // Re-reads the same token parameter that started this chain.
                                    bundle.putString("key_view_token", uri.getQueryParameter("token"));
                                    evt.setArguments(bundle);
                                    BusProvider.getInstance().post(evt);
                                } else if (userBinder.getStatus() == 0) {
                                    ActionEvent evt = new ActionEvent(176);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("key_binder_id", originalBoardId);
                                    bundle.putString("key_file_sequence", sequence);
                                    bundle.putString("key_client_id", client_uuid);
                                    evt.setArguments(bundle);
                                    BusProvider.getInstance().post(evt);
                                } else {
                                    // For any other status, the member of the access board is
                                    // fetched. A null member ends the flow with no event and no
                                    // alert.
                                    ViewTokenHelper.fetchAnonymousUser(maps.get("access_board_id"), new Interactor.Callback<BinderMember>() {

                                        @Override
                                        public void onCompleted(BinderMember binderMember) {
                                            if (binderMember != null) {
                                                handleInviter(binderMember, uri, maps.get("access_board_id"));
                                            }
                                        }

                                        @Override
                                        public void onError(int errorCode, String message) {
                                            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Something_went_wrong_Please_try_again), null);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                // A failed file query shows a "not available" alert with an OK
                                // button instead of the generic error.
                                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Sorry_this_document_is_not_available_anymore), R.string.OK, null);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Something_went_wrong_Please_try_again), null);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // Only a failed token read is retried. With the shared counter at 0, errors one to
                // four each schedule another attempt. The fifth error makes it 5, so it resets the
                // counter and alerts: five attempts in all.
                Log.d(logTag, "errorCode=" + errorCode + " message==" + message);
                joinMeetRetries++;
                if (joinMeetRetries < 5) {
                    // A fresh Handler is used here, bound to the Looper of the thread running this
                    // callback, not the static one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openSharedView(uri);
                        }
                    }, 1000);
                } else {
                    // Resetting here lets the next view or meet join start counting from zero.
                    joinMeetRetries = 0;
                    MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Something_went_wrong_Please_try_again), null);
                }
            }
        });
    }

    /**
     * Missing, empty or non-numeric input yields 0. For example, "12" gives 12, while "abc" or a
     * value beyond the long range throws, the exception is caught, and 0 is returned.
     */
    private static long parseSequence(String sequence) {
        long mSequence = 0;
        if (!TextUtils.isEmpty(sequence)) {
            try {
                mSequence = Long.parseLong(sequence);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mSequence;
    }

    /**
     * Looks for an existing conversation between the current user and the inviter, then posts one
     * event. It posts 177 if the first match has status 10, 172 for a match with any other status,
     * and 173 when there is no match.
     */
    private static void handleInviter(final BinderMember binderMember, final Uri uri, String accessBinderId) {

        final UserBindersInteractor interactor = new UserBindersInteractorImpl();
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        // Despite the variable name, this holds the current user's user id.
        String myEmail = myProfileInteractor.getCurrentUser().getUserId();

        InviteesVO inviteesVO = new InviteesVO();
        List<String> userids = new ArrayList<>();
        // Empty ids are skipped, so the invitee list may hold one id or none.
        if (StringUtils.isNotEmpty(myEmail)) userids.add(myEmail);
        if (StringUtils.isNotEmpty(binderMember.getUserId())) userids.add(binderMember.getUserId());
        inviteesVO.setUserIds(userids);

        interactor.retrieveConversations(inviteesVO, new Interactor.Callback<List<UserBinder>>() {

            @Override
            public void onCompleted(List<UserBinder> userBinders) {
                if (userBinders != null && !userBinders.isEmpty()) {
                    // Only the first returned conversation is examined.
                    UserBinder userBinder = userBinders.get(0);
                    if (userBinder.getStatus() == 10) {
                        ActionEvent evt = new ActionEvent(177);
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.copyFrom(userBinder);
                        Bundle bundle = new Bundle();
                        bundle.putString("key_inviter_name", binderMember.getName());
                        // Parceler's Parcels.wrap makes the copied VO storable as a Parcelable in
                        // the bundle.
                        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                        bundle.putString("key_binder_id", accessBinderId);
                        bundle.putString("key_view_token", uri.getQueryParameter("token"));
                        bundle.putString("key_file_sequence", uri.getQueryParameter("sequence"));
                        bundle.putString("key_client_id", uri.getQueryParameter("client_uuid"));

                        evt.setArguments(bundle);
                        BusProvider.getInstance().post(evt);
                    } else { // personal conversation already exist
                        // Carries the same bundle keys as event 177; only the event id differs.
                        ActionEvent evt = new ActionEvent(172);
                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.copyFrom(userBinder);
                        Bundle bundle = new Bundle();
                        bundle.putString("key_inviter_name", binderMember.getName());
                        bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                        bundle.putString("key_binder_id", accessBinderId);
                        bundle.putString("key_view_token", uri.getQueryParameter("token"));
                        bundle.putString("key_file_sequence", uri.getQueryParameter("sequence"));
                        bundle.putString("key_client_id", uri.getQueryParameter("client_uuid"));

                        evt.setArguments(bundle);
                        BusProvider.getInstance().post(evt);
                    }
                } else { // personal conversation doesn't exist
                    // With no conversation there is no UserBinderVO to send, so the inviter's user
                    // id is sent under key_inviter_email.
                    ActionEvent evt = new ActionEvent(173);
                    Bundle bundle = new Bundle();
                    bundle.putString("key_inviter_name", binderMember.getName());
                    bundle.putString("key_inviter_email", binderMember.getUserId());
                    bundle.putString("key_binder_id", accessBinderId);
                    bundle.putString("key_view_token", uri.getQueryParameter("token"));
                    bundle.putString("key_file_sequence", uri.getQueryParameter("sequence"));
                    bundle.putString("key_client_id", uri.getQueryParameter("client_uuid"));

                    evt.setArguments(bundle);
                    BusProvider.getInstance().post(evt);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "onError: errorCode={}, message={}", errorCode, message);
                MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Something_went_wrong_Please_try_again), null);
            }

        });
    }

    /**
     * Posts event 174 carrying the token. getUriAction routes here only when the token is
     * non-empty, but a direct call with no URI data does nothing.
     */
    public static void joinBinder(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String token = uri.getQueryParameter("token");
            ActionEvent evt = new ActionEvent(174);
            Bundle bundle = new Bundle();
            bundle.putString("key_view_token", token);
            evt.setArguments(bundle);
            BusProvider.getInstance().post(evt);
        }
    }

    /**
     * Posts event 175 carrying the token. A missing URI does nothing, just as in joinBinder.
     */
    public static void joinOrg(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String token = uri.getQueryParameter("token");
            ActionEvent evt = new ActionEvent(175);
            Bundle bundle = new Bundle();
            bundle.putString("key_view_token", token);
            evt.setArguments(bundle);
            BusProvider.getInstance().post(evt);
        }
    }

    /**
     * Judge what action the scheme URI Intent want to take
     */
    public static URIAction getUriAction(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return URIAction.NONE;

        // The checks run in order and the first match wins. For example, action=join with
        // sessioncode=X but no token skips the join rule and returns JOIN_MEET.
        String action = uri.getQueryParameter("action");
        Log.i(logTag, "getUriAction(), action = " + action);
        // fileShare, join, joinOrg and signature match case-insensitively. add_contact and
        // meetschedule must match exactly, so "ADD_CONTACT" falls through.
        if ("fileShare".equalsIgnoreCase(action)) {
            return URIAction.VIEW;
        }

        // join without a token does not return here and falls through to the later rules.
        if ("join".equalsIgnoreCase(action)) {
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) return URIAction.JOIN_BINDER;
        }

        if ("joinOrg".equalsIgnoreCase(action)) {
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) return URIAction.JOIN_ORG;
        }

        // signature needs no token, because openSignWelcome passes the whole URI string.
        if ("signature".equalsIgnoreCase(action)) {
            return URIAction.ESIGN;
        }

        if ("add_contact".equals(action)) {
            String token = uri.getQueryParameter("token");
            if (!TextUtils.isEmpty(token)) return URIAction.ADD_CONTACT;
        }

        if ("meetschedule".equals(action)) {
            return URIAction.MEET_SCHEDULE;
        }

        // Reached only when no action rule matched, so an unknown or absent action with a
        // sessioncode still means a meet join.
        String sessioncode = uri.getQueryParameter("sessioncode");
        if (!TextUtils.isEmpty(sessioncode)) return URIAction.JOIN_MEET;

        // Checked last, so a URI with both sessioncode and binderid is treated as a meet join.
        String binderid = uri.getQueryParameter("binderid");
        if (!TextUtils.isEmpty(binderid)) return URIAction.VIEW_FROM_DIGEST_EMAIL;

        return URIAction.NONE;
    }


    /**
     * Counts consecutive checkJoin errors with code 300, and is reset to zero when a subscribe
     * succeeds.
     */
    static int checkJoinRetries = 0;

    /**
     * Subscribes to the meet room behind the session code before choosing how to join. A personal
     * room goes through the room-user flow, and any other room goes through joinMeet. Both pass
     * an empty username.
     */
    public static void checkJoin(final Context context, final Intent intent, final String meetKey) {
        MyProfileInteractorImpl.getInstance().subscribeMeetRoom(meetKey, new Interactor.Callback<BinderObject>() {
            @Override
            public void onCompleted(BinderObject binderObject) {
                // Reset before the room is inspected, so a null room also clears the count.
                checkJoinRetries = 0;
                // A null room ends the flow here without any join.
                if (binderObject != null) {
                    if (binderObject.isPersonalRoom()) {
                        createRoomUser(meetKey, binderObject, "");
                    } else {
                        joinMeet(context, "", intent);
                    }
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(logTag, "onError checkJoin with: errorCode = {}, message = {}", errCode, errMsg);
                // Only code 300 is retried, through the static handler. From 0, errors one to four
                // reschedule, and the fifth makes the count 5, so no retry follows. Any other code
                // gives up at once.
                if (errCode == 300) {
                    checkJoinRetries++;
                    if (checkJoinRetries < 5) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MXSchemeHandler.checkJoin(context, intent, meetKey);
                            }
                        }, 1000);
                    }
                }
                // The HUD is dismissed on every error, including one that schedules a retry, so
                // retries run without it.
                MXProgressHUD.dismiss();
            }
        });
    }

    /**
     * Creates an anonymous room user and opens the waiting room only when the room has no users
     * yet. The interactor is cleaned up after the create call succeeds or fails, and when the
     * roster subscription fails or finds users.
     */
    public static void createRoomUser(final String meetKey, final BinderObject binderObject, final String username) {
        // Each call creates its own interactor bound to this room. Every branch below ends with
        // cleanup on it.
        final BinderInteractorImpl mBinderInteractor = new BinderInteractorImpl(binderObject);
        mBinderInteractor.subscribeRoomUsers(new Interactor.Callback<List<SessionRoster>>() {

            @Override
            public void onCompleted(List<SessionRoster> sessionRosters) {
                if(sessionRosters == null || sessionRosters.size() <= 0) {
                    mBinderInteractor.createRoomUser(username, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void data) {
                            Bundle bundle = new Bundle();
                            BinderObjectVO binderObjectVO = new BinderObjectVO();
                            // The room is copied into a VO so that Parcels.wrap can put it in the
                            // bundle, together with the session code for the waiting-room
                            // fragment.
                            binderObjectVO.copyFrom(binderObject);
                            bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
                            bundle.putString("sessioncode", meetKey);
                            UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), AnonymousWaitingRoomFragment.class.getName(), bundle);
                            MXProgressHUD.dismiss();
                            if (mBinderInteractor != null) mBinderInteractor.cleanup();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(logTag, "onError createRoomUser with: errorCode = {}, message = {}", errorCode, message);
                            MXProgressHUD.dismiss();

                            if (mBinderInteractor != null) mBinderInteractor.cleanup();
                        }
                    });
                } else {
                    // With users already in the room, no user is created and nothing is shown.
                    MXProgressHUD.dismiss();
                    mBinderInteractor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "onError subscribeRoomUsers with: errorCode = {}, message = {}", errorCode, message);
                MXProgressHUD.dismiss();

                if (mBinderInteractor != null) mBinderInteractor.cleanup();
            }
        });
    }

    /**
     * A logged-in user first waits for the SDK to report ONLINE, polling every 1000 ms, then joins
     * with the session code. A user who is not logged in joins anonymously under the given
     * username. This method shares joinMeetRetries with openSharedView.
     */
    private static void joinMeet(final Context context, final String username, final Intent intent) {
        if (context == null || intent == null) {
            Log.w(logTag, "joinMeet(), <context> or <intent> cannot be null!");
            return;
        }

        final Uri uri = intent.getData();
        // Without URI data there is no session code, so the method returns.
        if (uri == null) return;

        String session_key = uri.getQueryParameter("sessioncode");
        Log.i(logTag, "joinMeet(), session_key = {}", session_key);

        if (ApplicationDelegate.isLoggedIn()) {
            // Check the user state,if the user state is not online, will wait the user state update first.
            if (SdkFactory.getBinderSdk().getUserState() != MxBinderSdk.UserState.ONLINE) {
                // From 0, non-online checks one to five raise the count to 1..5 and retry. The
                // sixth makes it 6, which is over 5, so it alerts: five retries, about five
                // seconds.
                joinMeetRetries++;
                if (joinMeetRetries > 5) {
                    Log.w(logTag, "joinMeet: try 5 times, failed!");
                    joinMeetRetries = 0;
                    MXProgressHUD.dismiss();
                    MXAlertDialog.showAlert(context, ApplicationDelegate.getString(R.string.Err_User_Not_Online), null);
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            joinMeet(context, username, intent);
                        }
                    }, 1000);
                }
                return;
            }
            // Once online, the count is cleared so the next wait starts fresh.
            joinMeetRetries = 0;

            LiveMeetManager.getInst().joinMeet(session_key, new LiveMeetManager.OnMeetJoinCallback() {
                @Override
                public void onMeetJoined(String meetId) {
                    Log.i(logTag, "onMeetJoined(), meetId={}", meetId);
                    MXProgressHUD.dismiss();
                    Navigator.navigateToMeet(context, null);
                }

                @Override
                public void onMeetJoinFailed(int errCode, String error) {
                    Log.w(logTag, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, error);
                    MXProgressHUD.dismiss();
                    // When logged in, codes 413 and 130 end silently after the HUD is dismissed.
                    // The anonymous path shows the participant-limit alert for the same codes.
                    if (errCode == 413 || errCode == 130) {
                        return;
                    }
                    MXAlertDialog.showAlert(context, ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                }

                @Override
                public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {
                    // Only WAITING opens the waiting room, and with a null bundle, unlike
                    // createRoomUser. Other statuses do nothing here.
                    if (roomStatus == LiveMeetManager.RoomStatus.WAITING) {
                        MXProgressHUD.dismiss();
                        UIDevice.showAdaptiveUI(ApplicationDelegate.getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY), AnonymousWaitingRoomFragment.class.getName(), null);
                    }
                }
            }, null);
        } else {
            // The username comes from the caller; checkJoin passes an empty string.
            LiveMeetManager.getInst().joinSessionAsAnonymousForApp(session_key, username, new LiveMeetManager.OnMeetJoinCallback() {
                @Override
                public void onMeetJoined(String meetId) {
                    Log.i(logTag, "onMeetJoined(), meetId={}", meetId);
                    MXProgressHUD.dismiss();
                    Navigator.navigateToMeet(context, null);
                }

                @Override
                public void onMeetJoinFailed(int errCode, String error) {
                    Log.w(logTag, "onMeetJoinFailed(), errCode={}, errMsg={}", errCode, error);
                    MXProgressHUD.dismiss();

                    if (errCode == 413  || errCode == 130) {
                        MXAlertDialog.showAlert(context, ApplicationDelegate.getString(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo), R.string.OK, null);
                    } else {
                        MXAlertDialog.showAlert(context, ApplicationDelegate.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), R.string.OK, null);
                    }
                }

                // The anonymous join takes no action on a personal-room status.
                @Override
                public void onPersonalRoomJoined(LiveMeetManager.RoomStatus roomStatus) {
                }
            });
        }
    }

}
