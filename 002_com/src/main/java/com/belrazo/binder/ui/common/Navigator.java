/*
 * Turns UI requests into Android Intents and starts the matching screen. Many methods skip work on
 * a null context, build an Intent with the target activity's own static factory or a registry
 * lookup, add extras (Parceler-wrapped value objects or caller bundles), then call startActivity.
 * Screens showing binder content (the page viewer, signatures, some flow details) go through
 * startWith2FACheck, which defers the start to a 2FA listener registered for that binder when one
 * exists. A mutable SparseArray registry maps integer constants to activity classes, so the host
 * can swap implementations with putActivity before navigating. navigateToFlow dispatches on a
 * flow's base object type, either to a viewer or to a details fragment hosted in the stack
 * activity.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.imagepicker.MultiImagePickerActivity;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.DefaultWebBrowserActivity;
import com.belrazo.binder.ui.base.AbsWebBrowserActivity;
import com.belrazo.binder.ui.billing.BillingActivity;
import com.belrazo.binder.ui.calendar.CalendarFragment;
import com.belrazo.binder.ui.call.mxaudio.AudioCallActivity;
import com.belrazo.binder.ui.call.uc.IncomingCallActivity;
import com.belrazo.binder.ui.call.uc.UCCallActivity;
import com.belrazo.binder.ui.call.uc.dialpad.DialpadFragment;
import com.belrazo.binder.ui.call.uc.dialpad.MobileContactsFragment;
import com.belrazo.binder.ui.contacts.ContactsActivity;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.flow.file.FileFlowDetailsFragment;
import com.belrazo.binder.ui.flow.page.PageFlowDetailsFragment;
import com.belrazo.binder.ui.flow.position.PositionFlowDetailsFragment;
import com.belrazo.binder.ui.flow.puretodo.PureTodoDetailsFragment;
import com.belrazo.binder.ui.flow.sign.SignFlowDetailsFragment;
import com.belrazo.binder.ui.flow.textmessage.TextMessageFlowDetailsFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailsFragment;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionV3DetailsFragment;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.invitation.InviteActivity;
import com.belrazo.binder.ui.login.LoginActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.meet.ring.RingManager;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.search.binder.BinderSearchActivity;
import com.belrazo.binder.ui.search.global.GlobalSearchActivity;
import com.belrazo.binder.ui.shelf.CategoriesActivity;
import com.belrazo.binder.ui.todo.TodoDetailActivity;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Every method is static and the only shared state is the class registry, so the class is used
 * without instances.
 */
public class Navigator {

    private static final String logTag = Navigator.class.getSimpleName();
    /**
     * This is a static, unsynchronized registry that putActivity may change at runtime.
     * SPLASH_ACTIVITY, SIP_CALL_ACTIVITY and SIP_INCOMING_CALL_ACTIVITY have no entry, so
     * getActivity throws for them and putActivity rejects them.
     */
    private static SparseArray<Class> activityClasses = new SparseArray<>();

    /**
     * These are the keys into activityClasses. The value 14 is not defined at all, so
     * getActivity(14) throws just as it does for the unmapped keys.
     */
    public static final int BINDER_ACTIVITY = 0;
    public static final int BINDER_SEARCH_ACTIVITY = 1;
    public static final int FILE_BROWSER_ACTIVITY = 2;
    public static final int INVITE_ACTIVITY = 3;
    public static final int LIVE_MEET_ACTIVITY = 4;
    public static final int MEET_RING_ACTIVITY = 5;
    public static final int MULTI_IMAGE_PICKER_ACTIVITY = 6;
    public static final int PAGER_ACTIVITY = 7;
    public static final int STACK_ACTIVITY = 8;
    public static final int WEB_CLIP_ACTIVITY = 9;
    public static final int WEB_NOTE_ACTIVITY = 10;
    public static final int SPLASH_ACTIVITY = 11;
    public static final int SIP_CALL_ACTIVITY = 12;

    public static final int SIP_INCOMING_CALL_ACTIVITY = 13;
    public static final int CATEGORIES_ACTIVITY = 15;
    public static final int CALL_ACTIVITY = 16;
    public static final int INCOMING_CALL_ACTIVITY = 17;
    public static final int TODO_DETAIL_ACTIVITY = 18;
    public static final int AUDIO_CALL_ACTIVITY = 19;
    public static final int LOGIN_ACTIVITY = 20;
    public static final int WEB_BROWSER_ACTIVITY = 21;

    static {
        // Filled once when the class loads. putActivity can later replace any of these entries but
        // cannot add keys, because it only accepts a key that already maps to a class.
        activityClasses.put(BINDER_ACTIVITY, BinderActivity.class);
        activityClasses.put(BINDER_SEARCH_ACTIVITY, BinderSearchActivity.class);
        activityClasses.put(FILE_BROWSER_ACTIVITY, MXFileBrowserActivity.class);
        activityClasses.put(INVITE_ACTIVITY, InviteActivity.class);
        activityClasses.put(LIVE_MEET_ACTIVITY, LiveMeetActivity.class);
        activityClasses.put(MEET_RING_ACTIVITY, MeetRingActivity.class);
        activityClasses.put(MULTI_IMAGE_PICKER_ACTIVITY, MultiImagePickerActivity.class);
        activityClasses.put(PAGER_ACTIVITY, PagerActivity.class);
        activityClasses.put(STACK_ACTIVITY, MXStackActivity.class);
        activityClasses.put(WEB_CLIP_ACTIVITY, WebClipActivity.class);
        activityClasses.put(WEB_NOTE_ACTIVITY, WebNoteActivity.class);

        activityClasses.put(CATEGORIES_ACTIVITY, CategoriesActivity.class);
        activityClasses.put(CALL_ACTIVITY, UCCallActivity.class);
        activityClasses.put(INCOMING_CALL_ACTIVITY, IncomingCallActivity.class);
        activityClasses.put(TODO_DETAIL_ACTIVITY, TodoDetailActivity.class);
        activityClasses.put(AUDIO_CALL_ACTIVITY, AudioCallActivity.class);
        activityClasses.put(LOGIN_ACTIVITY, LoginActivity.class);
        activityClasses.put(WEB_BROWSER_ACTIVITY, DefaultWebBrowserActivity.class);
    }

    /**
     * Returns the class currently registered for classNo, including any replacement set through
     * putActivity. An unmapped key throws IllegalArgumentException instead of returning null; for
     * example getActivity(11) throws with the message "Class not found for #11".
     */
    public static Class getActivity(int classNo) {
        Class ret = activityClasses.get(classNo);
        if (ret != null) {
            return ret;
        }

        throw new IllegalArgumentException(String.format("Class not found for #%d", classNo));
    }

    /**
     * Change the Activity class for specific action
     *
     * @param classNo The activity No for the target action
     * @param clz     The target Activity's class
     */
    public static void putActivity(int classNo, Class clz) {
        // Only keys already holding a class may be replaced, so a key such as 12 throws. A null
        // clz is not rejected: SparseArray stores it, and after that getActivity for that key
        // throws and a second putActivity for it throws too.
        if (activityClasses.get(classNo) != null) {
            activityClasses.put(classNo, clz);
        } else {
            throw new IllegalArgumentException(String.format("Class <%d> not defined", classNo));
        }
    }

    /**
     * Forwards with a null extra bundle, so only the wrapped UserBinderVO is added to the Intent.
     */
    public static void navigateToChat(Context context, UserBinderVO value) {
        Log.i(logTag, "navigateToBinder, context = {}, value = {}", context, value);
        navigateToChat(context, value, null);
    }

    public static void navigateToChat(Context context, UserBinderVO value, Bundle extra) {
        Log.i(logTag, "navigateToBinder, context = {}, value = {}", context, value);

        // A null context makes the call a silent no-op apart from the entry log line.
        if (context != null) {
            Intent i = BinderActivity.getStartIntent(context);
            // Wrapped with Parceler under "UserBinderVO", the same key navigateToRing uses, so the
            // receiver must read it back with Parcels.unwrap.
            i.putExtra("UserBinderVO", Parcels.wrap(value));

            // Caller extras are merged after the value object, so an extra with the same key in
            // extra replaces the wrapped value.
            if (extra != null) {
                i.putExtras(extra);
            }

            context.startActivity(i);
        }
    }

    /**
     * Same as the three-argument overload, plus the tab index under "arg_jump_to_tab". Extras are
     * applied last and can override that index as well.
     */
    public static void navigateToChat(Context context, UserBinderVO value, int jumpToTab, Bundle extra) {
        Log.i(logTag, "navigateToBinder, context = {}, value = {}", context, value);

        if (context != null) {
            Intent i = BinderActivity.getStartIntent(context);
            i.putExtra("UserBinderVO", Parcels.wrap(value));
            i.putExtra("arg_jump_to_tab", jumpToTab);

            if (extra != null) {
                i.putExtras(extra);
            }

            context.startActivity(i);
        }
    }

    /**
     * The three private-chat entries all use MainActivity.getStartIntentForPrivateChat and differ
     * only in the last two arguments; this one passes 0L and false.
     */
    public static void navigateToNewPrivateChat(Context context, InviteesVO inviteesVO) {
        Log.i(logTag, "navigateToNewPrivateChat, context = {}, inviteesVO = {}", context, inviteesVO);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForPrivateChat(context, inviteesVO, 0L, false);
            context.startActivity(i);
        }
    }

    /**
     * Passes sendMsgDirectly through as the last argument and 0L as the category.
     */
    public static void navigateToNewPrivateChatWithBot(Context context, InviteesVO inviteesVO, boolean sendMsgDirectly) {
        Log.i(logTag, "navigateToNewPrivateChat, context = {}, inviteesVO = {}", context, inviteesVO);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForPrivateChat(context, inviteesVO, 0L, sendMsgDirectly);
            context.startActivity(i);
        }
    }

    /**
     * Passes the category through and false as the last argument.
     */
    public static void navigateToNewPrivateChatWithCategory(Context context, InviteesVO inviteesVO, long category) {
        Log.i(logTag, "navigateToNewPrivateChatWithCategory, context = {}, inviteesVO = {}, categorySequence = {}", context, inviteesVO, category);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForPrivateChat(context, inviteesVO, category, false);
            context.startActivity(i);
        }
    }

    /**
     * The Intent comes from UCCallActivity's factory and extras are merged on top.
     * navigateToPBXCall differs: it hands its bundle to LiveMeetActivity's factory.
     */
    public static void navigateToCall(Context context, Call call, Bundle extras) {
        if (context != null) {
            Intent i = UCCallActivity.getStartIntent(context, call);
            if (extras != null) {
                i.putExtras(extras);
            }
            context.startActivity(i);
        }
    }

    /**
     * Every lookup argument goes unchanged to MainActivity.getStartIntentForSearch; this method
     * adds no checks beyond the context.
     */
    public static void navigateToSearchResult(Context context, UserBinder binder, String boardId, int tab, BinderFeed binderFeed, BinderTodo todo) {
        Log.i(logTag, "navigateToSearchResult, context = {}, binder = {}, boardId = {}, tab = {}, feed = {}", context, binder, boardId, tab, todo);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForSearch(context, binder, boardId, tab, binderFeed, todo);
            context.startActivity(i);
        }
    }

    /**
     * Opens the binder through MainActivity, whereas navigateToChat targets BinderActivity
     * directly.
     */
    public static void navigateToBinder(Context context, UserBinder binder) {
        Log.i(logTag, "navigateToBinder, context = {}", context);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForOpenBinder(context, binder);
            context.startActivity(i);
        }
    }

    /**
     * As above, with the flow to open in the binder.
     */
    public static void navigateToBinder(Context context, UserBinder binder, BinderFlow flow) {
        Log.i(logTag, "navigateToBinder, context = {}", context);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForOpenBinder(context, binder, flow);
            context.startActivity(i);
        }
    }

    public static void navigateToCreateBinder(Context context) {
        Log.i(logTag, "navigateToCreateBinder, context = {}", context);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForCreateBinder(context);
            context.startActivity(i);
        }
    }

    public static void navigateToFirstUserExperience(Context context) {
        Log.i(logTag, "navigateToFirstUserExperience, context = {}", context);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForFirstUserExperience(context);
            context.startActivity(i);
        }
    }

    /**
     * srcIntent is only forwarded to MainActivity's timeline factory; it is never started itself.
     */
    public static void navigateToTimeline(Context context, Intent srcIntent) {
        Log.i(logTag, "navigateToTimeline, context = {}, srcIntent = {}", context, srcIntent);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForTimeline(context, srcIntent);
            context.startActivity(i);
        }
    }

    /**
     * srcIntent is forwarded to LoginActivity's factory; the Intent that factory returns is the
     * one started.
     */
    public static void navigateToLogin(Context context, Intent srcIntent) {
        Log.i(logTag, "navigateToLogin, context = {}, srcIntent = {}", context, srcIntent);

        if (context != null) {
            Intent i = LoginActivity.getStartIntent(context, srcIntent);
            context.startActivity(i);
        }
    }

    public static void navigateToLoginAfterSignedOut(Context context, Intent intent) {
        Log.i(logTag, "navigateToLoginAfterSignedOut, context = {}", context);

        // A null intent selects the one-argument signed-out factory. Otherwise the caller's intent
        // goes to the two-argument form, and the returned Intent replaces the parameter before it
        // is started.
        if (context != null) {
            if (intent == null) {
                intent = LoginActivity.getStartIntentForSignedOut(context);
            } else {
                intent = LoginActivity.getStartIntentForSignedOut(context, intent);
            }
            context.startActivity(intent);
        }
    }

    public static void navigateToGlobalSearch(Context context) {
        Log.i(logTag, "navigateToGlobalSearch, context = {}", context);

        if (context != null) {
            Intent i = GlobalSearchActivity.getStartIntent(context);
            context.startActivity(i);
        }
    }

    /**
     * Navigate to audio call
     *
     * @param context The context to start the activity
     * @param call    The {@link Meet} object.
     */
    public static void navigateToAudioCall(Context context, Meet call, Bundle bundle) {
        // Passes 0 as the last factory argument, as backToAudioCall does. navigateToPBXCall passes
        // 1, and navigateToMeet and backToMeet pass 2.
        if (context != null) {
            Intent intent = LiveMeetActivity.getStartIntent(context, bundle, 0);
            // A null Meet just leaves "call_item" absent; the activity still starts.
            if (call != null) {
                intent.putExtra("call_item", call);

            }
            context.startActivity(intent);
        }
    }

    /**
     * Navigate to PBX call
     *
     * @param context The context to start the activity
     * @param call    The {@link Call} object.
     */
    public static void navigateToPBXCall(Context context, Call call, Bundle bundle) {
        if (context != null) {
            // Same launch as navigateToAudioCall, but with 1 as the last factory argument. The
            // Call goes under the same "call_item" key.
            Intent intent = LiveMeetActivity.getStartIntent(context, bundle, 1);
            if (call != null) {
                intent.putExtra("call_item", call);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Navigate to incoming call
     *
     * @param context      The context to start the activity
     * @param incomingCall the incoming call object
     */
    public static void navigateToIncomingCall(Context context, Call incomingCall, Bundle bundle) {
        // This guard runs before the context check. While a meet is in progress or a ring is
        // already showing, this method never opens the incoming-call screen and only logs a
        // warning.
        if (LiveMeetManager.isMeetInProgress() || LiveMeetManager.isAlreadyRinging()) {
            Log.w(logTag, "navigateToIncomingCall: meet existing");
            return;
        }
        Log.i(logTag, "navigateToIncomingCall");
        if (context != null) {
            Intent intent = IncomingCallActivity.getStartIntent(context, incomingCall);
            // The bundle is merged after the factory has filled the Intent, so its keys override
            // the factory's extras.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Navigate to ring activity
     *
     * @param context  The context to start the activity
     * @param session  The UserBinder that own the ring
     * @param ringType The RingType
     */
    public static void navigateToRing(Context context, UserBinder session, RingManager.RingType ringType) {
        // When a meet or ring is already active, the ring screen is skipped and the session key
        // goes to LiveMeetManager.checkReceivedCall. Because of that call, session must be
        // non-null on this path.
        if (LiveMeetManager.isMeetInProgress() || LiveMeetManager.isAlreadyRinging()) {
            Log.w(logTag, "navigateToRing: meet existing");
            LiveMeetManager.checkReceivedCall(session.getSessionKey());
            return;
        }

        Log.i(logTag, "navigateToRing");
        if (context != null) {
            Intent intent = MeetRingActivity.getStartIntent(context);
            // setFlags replaces whatever flags the factory set with NEW_TASK alone, so a
            // non-Activity context can start the ring screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UserBinderVO userBinderVO = new UserBinderVO();
            // The UserBinder entity is copied into a UserBinderVO because the extra is
            // Parceler-wrapped; the entity itself never goes on the Intent.
            userBinderVO.copyFrom(session);
            intent.putExtra("UserBinderVO", Parcels.wrap(userBinderVO));
            intent.putExtra("ring_type", ringType);
            context.startActivity(intent);
        }
    }

    /**
     * Opens with no sorting: the null sort type makes the five-argument overload write sortType
     * -1.
     */
    public static void navigateToPageView(Context context, BinderObject binder, EntityBase openedPage) {
        navigateToPageView(context, binder, openedPage, null, null);
    }

    public static void navigateToPageView(Context context, BinderObject binder, EntityBase openedPage, FilesAdapter.SortType sortType, FilesAdapter.SortOrdering	sortOrdering) {
        Log.i(logTag, "navigateToPageView()");
        // Only pages and files can be shown. Anything else, null included since instanceof is
        // false for null, returns with a warning before the context is checked.
        if (!(openedPage instanceof BinderPage) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getStartIntent(context, binder, openedPage);
            // The sort extras are indexes. With a sort type its index is stored, and sortOrdering
            // falls back to 0 when no ordering is given; for example an index of 2 with null
            // ordering gives sortType=2 and sortOrdering=0. Without a sort type, sortType is -1
            // and sortOrdering is not written at all.
            if (sortType != null) {
                intent.putExtra("sortType", sortType.getIndex());
                if (sortOrdering != null)
                    intent.putExtra("sortOrdering", sortOrdering.getIndex());
                else
                    intent.putExtra("sortOrdering", 0);
            } else {
                intent.putExtra("sortType", -1);
            }
            // binder must be non-null, because its object id selects the 2FA listener.
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToPageView(Context context, BinderObject binder, EntityBase openedPage, boolean refresh) {
        Log.i(logTag, "navigateToPageView()");
        if (!(openedPage instanceof BinderPage) && !(openedPage instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getStartIntent(context, binder, openedPage);
            // When refresh is false the "@pageview_refresh@" extra is left unset, not written as
            // false.
            if (refresh == true)
                intent.putExtra("@pageview_refresh@", true);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Looks up the object registered in ActionListenerManager under the binder id and the name
     * "ChatController". If it carries a 2FA action listener, the start is deferred: the listener
     * gets the Activity's root content view (null for a non-Activity context) and a callback, and
     * the Intent starts only if the callback reports true. With no controller or no listener, the
     * Intent starts at once.
     */
    private static void startWith2FACheck(final Context context, String binderId, final Intent intent) {
        Log.i(logTag, "check2FA() called with: context = {}, binderId = {}, intent = {}", context, binderId, intent);
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(
                    (context != null && context instanceof Activity) ? ((Activity) context).findViewById(android.R.id.content) : null,
                    new ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean paired) {
                            Log.i(logTag, "check2FA: onCompleted() called with: result = {}", paired);
                            // A false result means the Intent is never started and no message is
                            // shown. context and intent are final so the callback can start the
                            // Intent after this method has returned.
                            if (paired) {
                                context.startActivity(intent);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // On error nothing is started; the only trace is this log line.
                            Log.e(logTag, "check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                        }
                    });
        } else {
            Log.i(logTag, "check2FA: No 2FA required");
            // Callers have already skipped a null context, so context is used here without a
            // check.
            context.startActivity(intent);
        }
    }

    public static void navigateToAttachmentsPageView
            (Context context, BinderObject binder, BinderTransaction transaction, EntityBase pageOrFile) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (!(pageOrFile instanceof BinderPage) && !(pageOrFile instanceof BinderFile)) {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getStartIntent(context, binder, transaction, pageOrFile);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageView
            (Context context, BinderObject binder, BinderFlow flow, EntityBase pageOrFile) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (!(pageOrFile instanceof BinderPage) && !(pageOrFile instanceof BinderFile)) {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getStartIntent(context, binder, flow, pageOrFile);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToAttachmentsPageView
            (Context context, BinderObject binder, BinderTodo todo, EntityBase pageOrFile) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (!(pageOrFile instanceof BinderPage) && !(pageOrFile instanceof BinderFile)) {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getStartIntent(context, binder, todo, pageOrFile);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Forwards with a null bundle.
     */
    public static void navigateToCommentAtPageView(Context context, BinderObject binder, BinderFolder folder, EntityBase entity) {
        navigateToCommentAtPageView(context, binder, folder, entity, null);
    }

    /**
     * The bundle goes into PagerActivity's comment factory rather than being merged afterwards.
     * navigateToFlow takes this path with its own bundle for base types 20 and 70.
     */
    public static void navigateToCommentAtPageView(Context context, BinderObject binder, BinderFolder folder, EntityBase entity, Bundle bundle) {
        Log.i(logTag, "navigateToCommentAtPageView()");
        if (!(entity instanceof BinderPage) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getCommentAtPageStartIntent(context, binder, folder, entity, bundle);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Same type guard and 2FA path as the other viewer entries; isTodoAnnotation is passed
     * straight to the annotation factory.
     */
    public static void navigateToAnnotationAtPageView(Context context, BinderObject binder, EntityBase entity, boolean isTodoAnnotation) {
        Log.i(logTag, "navigateToAnnotationAtPageView()");
        if (!(entity instanceof BinderPage) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getAnnotationAtPageStartIntent(context, binder, entity, isTodoAnnotation);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Opens in the SIGN stage with comments not auto-enabled and no comment config. Unlike the
     * page-view entries, signatureFile gets no type or null check here.
     */
    public static void navigateToSignAtFile(Context context, BinderObject binderObject, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, binderObject, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            Intent intent = PagerActivity.getSignAtPageStartIntent(context, binderObject, signatureFile, PagerActivity.ViewSignStage.SIGN, callFromAnnotationSDK, false, null);
            startWith2FACheck(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Opens in the VIEW stage, with autoEnableComment and commentConfig passed straight to the
     * factory. navigateToFlow calls this with true and its own bundle for signature flows.
     */
    public static void navigateToViewSignAtFile(
            Context context, BinderObject binderObject, SignatureFile signatureFile, boolean callFromAnnotationSDK, boolean autoEnableComment, Bundle commentConfig) {
        Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}",
                context, binderObject, signatureFile, callFromAnnotationSDK, autoEnableComment);
        if (context != null) {
            Intent intent = PagerActivity.getSignAtPageStartIntent(
                    context, binderObject, signatureFile, PagerActivity.ViewSignStage.VIEW, callFromAnnotationSDK, autoEnableComment, commentConfig);
            startWith2FACheck(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * Defaults are comments not auto-enabled and no comment config.
     */
    public static void navigateToViewSignAtFile(Context context, BinderObject binderObject, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        navigateToViewSignAtFile(context, binderObject, signatureFile, callFromAnnotationSDK, false, null);
    }


    /**
     * PREPARING stage, with the same defaults as navigateToSignAtFile.
     */
    public static void navigateToContinuePrepareSignAtFile(Context context, BinderObject binderObject, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToContinuePrepareSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, binderObject, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            Intent intent = PagerActivity.getSignAtPageStartIntent(context, binderObject, signatureFile, PagerActivity.ViewSignStage.PREPARING, callFromAnnotationSDK, false, null);
            startWith2FACheck(context, binderObject.getObjectId(), intent);
        }
    }

    /**
     * isTodoEdit is passed straight to PagerActivity's edit factory after the usual page-or-file
     * check.
     */
    public static void navigateToEditAtPageView(Context context, BinderObject binder, EntityBase entity, boolean isTodoEdit) {
        Log.i(logTag, "navigateToEditAtPageView()");
        if (!(entity instanceof BinderPage) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getEditAtPageStartIntent(context, binder, entity, isTodoEdit);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Same page-or-file guard and 2FA path, using the auto-recording factory.
     */
    public static void navigateToAutoRecordingAtPageView(Context context, BinderObject binder, EntityBase entity) {
        Log.i(logTag, "navigateToAutoRecordingAtPageView()");
        if (!(entity instanceof BinderPage) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getAutoRecordingAtPageStartIntent(context, binder, entity);
            startWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    /**
     * Starts directly, with no 2FA check and no entity check, unlike the other PagerActivity
     * entries.
     */
    public static void navigateToBinderClipAtPageView(Context context, UserBinder binder, BinderFolder clipFolder) {
        Log.i(logTag, "navigateToBinderClipAtPageView()");
        if (context != null) {
            Intent intent = PagerActivity.getBinderClipStartIntent(context, binder, clipFolder);
            context.startActivity(intent);
        }
    }

    /**
     * Passes 2 as the last factory argument, as backToMeet does; the bundle goes to the factory,
     * not into extras.
     */
    public static void navigateToMeet(Context context, Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.getStartIntent(context, bundle, 2);
            context.startActivity(intent);
        }
    }

    /**
     * Navigate to stack by the fragment.
     *
     * @param context The context to start the activity
     * @param fragmentClz The fragment class which will be added to the stack as a primary fragment.
     * @param fragmentArgs The fragment arguments.
     */
    public static void navigateToStack(Context context, Class<? extends Fragment> fragmentClz, Bundle fragmentArgs) {
        // The host comes from the registry, so a replacement set through
        // putActivity(STACK_ACTIVITY, ...) applies here. context and fragmentClz must be non-null,
        // since neither is checked before use.
        Intent intent = new Intent(context, getActivity(STACK_ACTIVITY));
        intent.putExtra("force_fullscreen", true);

        String fragmentClzName = fragmentClz.getName();
        if (!TextUtils.isEmpty(fragmentClzName)) {
            intent.putExtra("primary_fragment_clazz", fragmentClzName);
        }
        if (fragmentArgs != null) {
            intent.putExtra("primary_fragment_args", fragmentArgs);
        }
        // An Application context has no task of its own, so startActivity needs NEW_TASK; an
        // Activity context launches into its current task without it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void navigateToBinderSearch(Context context, BinderObject binderObject) {
        Log.i(logTag, "navigateToBinderSearch()");
        if (context != null) {
            Intent intent = BinderSearchActivity.getStartIntent(context, binderObject);
            context.startActivity(intent);
        }
    }

    /**
     * Only the class is passed; UIDevice.showAdaptiveUI decides how BillingActivity is presented.
     */
    public static void navigateToBilling(Context context) {
        Log.i(logTag, "navigateToBilling()");
        if (context != null) {
            UIDevice.showAdaptiveUI(context, BillingActivity.class);
        }
    }

    public static void navigateToDialpad(Context context, Bundle args) {
        // Names MXStackActivity directly instead of the STACK_ACTIVITY registry entry, so a
        // putActivity replacement has no effect on this path.
        UIDevice.showAdaptiveUI(context, MXStackActivity.class, DialpadFragment.class, args);
    }

    public static void navigateToCategories(Context context, boolean showBack) {
        Log.i(logTag, "navigateToCategories()");
        Class cls = getActivity(CATEGORIES_ACTIVITY);
        if (cls == null) {
            Log.w(logTag, "navigateToCategories(), cannot find CATEGORIES_ACTIVITY!");
            return;
        }

        // The activity class comes from the registry, so a putActivity replacement for
        // CATEGORIES_ACTIVITY is what gets started.
        Intent intent = new Intent(context, cls);
        intent.putExtra("showBack", showBack);
        // NEW_TASK is added for every kind of context, not only Application ones.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The contacts screen of a tab that does not fit on the tab bar; args become its extras.
     */
    public static void navigateToContacts(Context context, Bundle args) {
        Log.i(logTag, "navigateToContacts()");
        // Starts with NEW_TASK for any context. args are merged as top-level Intent extras, not
        // nested as fragment arguments.
        Intent intent = new Intent(context, ContactsActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The calendar of a tab that does not fit on the tab bar, in the stack activity, as
     * navigateToCategories does with showBack.
     */
    public static void navigateToCalendar(Context context, boolean showBack) {
        Log.i(logTag, "navigateToCalendar()");
        Bundle args = new Bundle();
        // The key here is "show_back" in the fragment arguments, while navigateToCategories writes
        // "showBack" as an Intent extra.
        args.putBoolean("show_back", showBack);
        UIDevice.showAdaptiveUI(context, getActivity(STACK_ACTIVITY), CalendarFragment.class, args);
    }

    /**
     * Shows MobileContactsFragment in the registered stack activity, with the result delivered
     * back to fragment.
     */
    public static void selectCallee(Context context, Fragment fragment) {
        Log.i(logTag, "selectCallee");
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_callee", true);
        // selectCallee and selectBelrazoCallee use the same request code, so the fragment's result
        // handler cannot tell them apart by request code alone.
        UIDevice.showAdaptiveUIForResult(context, fragment, AppDefs.REQUEST_CODE_SELECT_CONTACT, getActivity(STACK_ACTIVITY), MobileContactsFragment.class.getName(), bundle);
    }

    public static void selectBelrazoCallee(Context context, Fragment fragment) {
        Log.i(logTag, "selectBelrazoCallee");
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_callee", true);
        // Membership and organization name are read from the profile singleton at call time and
        // copied into the arguments, so later profile changes do not reach a picker that is
        // already open.
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        bundle.putBoolean("is_org_member", myProfileInteractor.isOrgMember());
        bundle.putString("org_name", myProfileInteractor.getOrgName());
        UIDevice.showAdaptiveUIForResult(context, fragment, AppDefs.REQUEST_CODE_SELECT_CONTACT, getActivity(STACK_ACTIVITY), ContactsFragment.class.getName(), bundle);
    }

    /**
     * Uses the application context, so NEW_TASK is set. CLEAR_TOP finishes the activities above an
     * existing LiveMeetActivity and brings it forward. No extras are attached, unlike the backTo
     * methods.
     */
    public static void clearTopActivitiesInMeet() {
        Intent intent = new Intent(ApplicationDelegate.getContext(), LiveMeetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ApplicationDelegate.getContext().startActivity(intent);
    }

    /**
     * Delegates entirely to ExitActivity.exitAndClearFromRecentTasks.
     */
    public static void finishAndClearTask(Context context) {
        ExitActivity.exitAndClearFromRecentTasks(context);
    }

    /**
     * Rebuilds the live-meet Intent from layout and from, with 0 as the last argument as
     * navigateToAudioCall uses. backToPBXCall and backToMeet differ only in passing 1 and 2.
     */
    public static void backToAudioCall(Context context, int layout, int from) {
        if (context != null) {
            Intent intent = LiveMeetActivity.getStartIntent(context, layout, from, 0);
            context.startActivity(intent);
        }
    }

    public static void backToPBXCall(Context context, int layout, int from) {
        if (context != null) {
            Intent intent = LiveMeetActivity.getStartIntent(context, layout, from, 1);
            context.startActivity(intent);
        }
    }

    public static void backToMeet(Context context, int layout, int from) {
        if (context != null) {
            Intent intent = LiveMeetActivity.getStartIntent(context, layout, from, 2);
            context.startActivity(intent);
        }
    }

    /**
     * No null check is made, so context must be non-null; url goes unchanged to
     * AbsWebBrowserActivity's factory.
     */
    public static void navigateToWebBrowser(Context context, String url) {
        Log.i(logTag, "navigateToWebBrowser");
        Intent intent = AbsWebBrowserActivity.getStartIntent(context, url);
        context.startActivity(intent);
    }

    /**
     * feed must be non-null. Only a feed of type 102 is copied into a BinderFeedVO for the details
     * screen; other feeds send only their flow. doNotLoadMore is stored under the show-keyboard
     * key, and needResolve is always true.
     */
    public static void navigateToFlow(Context context, BinderFeed feed, boolean doNotLoadMore) {
        Bundle bundle = new Bundle();
        BinderFlow flow = feed.getFlow();
        if (feed.getType() == 102) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(feed);
            bundle.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
        }
        bundle.putBoolean("arg_flow_detail_show_keyboard", doNotLoadMore);
        navigateToFlow(context, flow, bundle, true);
    }

    /**
     * needResolve is true and no binder-name flag is written.
     */
    public static void navigateToFlow(Context context, BinderFlow flow, boolean doNotLoadMore) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_flow_detail_show_keyboard", doNotLoadMore);
        navigateToFlow(context, flow, bundle, true);
    }

    /**
     * showBinderName defaults to false.
     */
    public static void navigateToFlow(Context context, BinderFlow flow, boolean doNotLoadMore, boolean needResolve) {
        navigateToFlow(context, flow, doNotLoadMore, needResolve, false);
    }

    public static void navigateToFlow(Context context, BinderFlow flow, boolean doNotLoadMore, boolean needResolve, boolean showBinderName) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_flow_detail_show_keyboard", doNotLoadMore);
        bundle.putBoolean("arg_flow_detail_show_binder_name", showBinderName);
        navigateToFlow(context, flow, bundle, needResolve);
    }

    /**
     * The feed is always copied into a BinderFeedVO here, without the type-102 check of the
     * feed-only overload.
     */
    public static void navigateToFlow(Context context, BinderFlow flow, BinderFeed feed, boolean doNotLoadMore, boolean needResolve, boolean showBinderName) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_flow_detail_show_keyboard", doNotLoadMore);
        bundle.putBoolean("arg_flow_detail_show_binder_name", showBinderName);
        BinderFeedVO feedVO = new BinderFeedVO();
        feedVO.copyFrom(feed);
        bundle.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
        navigateToFlow(context, flow, bundle, needResolve);
    }

    /**
     * needResolve defaults to true, so types 20, 70 and 50 open their viewers.
     */
    public static void navigateToFlow(Context context, BinderFlow flow, Bundle bundle) {
        navigateToFlow(context, flow, bundle, true);
    }

    /**
     * Works in three stages. With needResolve, base types 20, 70 and 50 jump straight to a viewer
     * and return. Otherwise the base type picks a details fragment. Finally the flow is copied
     * into a BinderFlowVO and the bundle goes either to the view-meet listener or to the stack
     * activity. A non-null caller bundle is filled in place.
     */
    public static void navigateToFlow(Context context, BinderFlow flow, Bundle bundle, boolean needResolve) {
        Log.i(logTag, "navigateToFlow");

        // Checked first, so a null flow never reaches the bundle or the context.
        if (null == flow) {
            Log.w(logTag, "navigateToFlow: no binder flow object!");
            return;
        }

        String fragmentClz = null;
        String tag = AbsFlowDetailsFragment.TAG;
        int flowBaseType = flow.getBaseObjectType();

        if (needResolve) {
            // Page and file flows open the page viewer directly
            if (flowBaseType == 20 || flowBaseType == 70) {
                // The viewer gets a new BinderObject whose only field set is the object id, taken
                // from the flow's binder id.
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(flow.getBinderId());
                EntityBase entityBase = flow.getBaseObject();
                BinderFolder parentFolder = null;
                BinderFile binderFile = null;
                // A page yields its owning file and a file is used as is. If that file has a
                // parent folder, the folder is given the binder id as its object id before the
                // viewer gets it.
                if (entityBase instanceof BinderPage) {
                    binderFile = ((BinderPage) entityBase).getFile();
                } else if (entityBase instanceof BinderFile) {
                    binderFile = (BinderFile) entityBase;
                }
                if (binderFile != null) {
                    parentFolder = binderFile.getParent();
                    if (parentFolder != null) {
                        parentFolder.setObjectId(flow.getBinderId());
                    }
                }
                // entityBase must be non-null here, because it receives the binder id as object id
                // whatever its concrete type.
                entityBase.setObjectId(flow.getBinderId());
                // Passes the caller's bundle to the comment-at-page path, so the 2FA check
                // applies. With needResolve true, the fragment switch below is never reached for
                // these types.
                navigateToCommentAtPageView(context, binderObject, parentFolder, entityBase, bundle);
                return;
            } else if (flowBaseType == 50) {
                // Signature flows open the signature viewer directly
                BinderObject binderObject = new BinderObject();
                binderObject.setObjectId(flow.getBinderId());
                EntityBase entityBase = flow.getBaseObject();
                // setObjectId runs before the type check, so a null base object fails here. A base
                // object that is not a SignatureFile returns without opening anything.
                entityBase.setObjectId(flow.getBinderId());
                if (entityBase instanceof SignatureFile) {
                    navigateToViewSignAtFile(context, binderObject, (SignatureFile) entityBase, false, true, bundle);
                }
                return;
            }
        }

        // A base type with no case, such as 60, leaves fragmentClz null. Type 60 is still handled
        // below through the view-meet listener; any other unmatched type ends without navigation.
        switch (flowBaseType) {
            case 0: {
                fragmentClz = PureTodoDetailsFragment.class.getName();
                tag = AbsFlowDetailsFragment.TAG;
                break;
            }
            case 10: {
                fragmentClz = TextMessageFlowDetailsFragment.class.getName();
                tag = TextMessageFlowDetailsFragment.TAG;
                break;
            }
            case 20: {
                fragmentClz = PageFlowDetailsFragment.class.getName();
                tag = PageFlowDetailsFragment.TAG;
                break;
            }
            case 30: {
                fragmentClz = PositionFlowDetailsFragment.class.getName();
                tag = PositionFlowDetailsFragment.TAG;
                break;
            }
            case 40: {
                fragmentClz = TodoDetailsFragment.class.getName();
                tag = TodoDetailsFragment.TAG;
                break;
            }
            case 50: {
                fragmentClz = SignFlowDetailsFragment.class.getName();
                tag = SignFlowDetailsFragment.TAG;
                break;
            }
            case 70: {
                fragmentClz = FileFlowDetailsFragment.class.getName();
                tag = FileFlowDetailsFragment.TAG;
                break;
            }
            case 80: {
                fragmentClz = TransactionV3DetailsFragment.class.getName();
                tag = TransactionV3DetailsFragment.TAG;
                break;
            }
            default:
                break;
        }
        // A flow with an empty id whose bundle has an "x" key is shown in the position details
        // fragment whatever its base type. For example, type 10 with an empty id and an "x" entry
        // opens PositionFlowDetailsFragment. The 2FA decision below still uses the base type, so
        // for type 10 the start stays direct.
        if (TextUtils.isEmpty(flow.getId())) {
            if (bundle != null && bundle.containsKey("x")) {
                fragmentClz = PositionFlowDetailsFragment.class.getName();
                tag = PositionFlowDetailsFragment.TAG;
            }
        }
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        binderFlowVO.copyFrom(flow);
        // A bundle is created only if the caller passed none; otherwise the caller's Bundle object
        // receives these entries.
        if (null == bundle) {
            bundle = new Bundle();
        }
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);

        // Meet flows are handed to the registered view-meet listener
        if (flowBaseType == 60) {
            // With no view-meet listener registered, a type-60 flow does nothing.
            if (null != ApplicationDelegate.getInstance().getViewMeetListener()) {
                ApplicationDelegate.getInstance().getViewMeetListener().onViewMeet(context, bundle);
            }
        } else if (null != fragmentClz) {
            Intent intent = new Intent(context, getActivity(STACK_ACTIVITY));
            if (!TextUtils.isEmpty(fragmentClz)) {
                intent.putExtra("primary_fragment_clazz", fragmentClz);
            }
            if (bundle != null) {
                intent.putExtra("primary_fragment_args", bundle);
            }
            // As in navigateToStack, an Application context needs NEW_TASK to start an activity.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Only base types 20, 70 and 30 go through the 2FA check here; every other type starts
            // the stack activity directly. When needResolve is true, types 20 and 70 have already
            // returned before this point.
            if (flowBaseType != 20 && flowBaseType != 70 && flowBaseType != 30) {
                context.startActivity(intent);
            } else {
                startWith2FACheck(context, flow.getBinderId(), intent);
            }
        }
    }

    /**
     * A reduced dispatch for the half-height detail screen. Only base types 20, 70 and 50 map to
     * fragments, plus the same empty-id "x" override; any other type does nothing. There is no
     * needResolve step and no 2FA check, so those types always get detail fragments here. The
     * bundle is marked to hide base info and to mark the half view.
     */
    public static void navigateToHalfFlow(Context context, BinderFlow flow, Bundle bundle) {
        Log.i(logTag, "navigateToHalfFlow");

        if (null == flow) {
            Log.w(logTag, "navigateToHalfFlow: no binder flow object!");
            return;
        }

        String fragmentClz = null;
        String tag = AbsFlowDetailsFragment.TAG;

        switch (flow.getBaseObjectType()) {
            case 20: {
                fragmentClz = PageFlowDetailsFragment.class.getName();
                tag = PageFlowDetailsFragment.TAG;
                break;
            }
            case 70: {
                fragmentClz = FileFlowDetailsFragment.class.getName();
                tag = FileFlowDetailsFragment.TAG;
                break;
            }
            case 50: {
                fragmentClz = SignFlowDetailsFragment.class.getName();
                tag = SignFlowDetailsFragment.TAG;
                break;
            }

        }

        if (TextUtils.isEmpty(flow.getId())) {
            if (bundle != null && bundle.containsKey("x")) {
                fragmentClz = PositionFlowDetailsFragment.class.getName();
                tag = PositionFlowDetailsFragment.TAG;
            }
        }
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        binderFlowVO.copyFrom(flow);
        if (null == bundle) {
            bundle = new Bundle();
        }
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
        bundle.putBoolean("arg_flow_show_base_info", false);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("arg_flow_show_is_half", true);

        if (null != fragmentClz) {
            // The fragment's TAG goes to UIDevice together with the class name and the bundle,
            // with HalfFlowDetailActivity as the host.
            UIDevice.showAdaptiveUI(context, HalfFlowDetailActivity.class, fragmentClz, bundle, tag);
        }
    }

    /**
     * Callback shape for opening a meet flow: the context plus a bundle holding the
     * Parceler-wrapped BinderFlowVO and the clear-focus flag, as navigateToFlow builds for base
     * type 60.
     */
    public interface OnViewMeetListener {
        public void onViewMeet(Context context, Bundle bundle);
    }
}
