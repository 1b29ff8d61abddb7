/*
 * Starts the app's screens from static helpers. Most methods build an Intent, usually through the
 * target activity's own getStartIntent-style factory, add extras and call startActivity on the
 * given Context, and do nothing when that context is null. A registry maps integer codes to
 * activity classes. It is filled once in the static initializer and can be overridden with
 * putActivity, and the stack, categories and callee-picker paths read it at launch time instead of
 * naming a class directly. The ring and incoming-call paths first ask LiveMeetManager whether a
 * meet, ring or call is already under way, and they launch nothing when one is.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.AbsWebBrowserActivity;
import com.belrazo.binder.ui.billing.BillingActivity;
import com.belrazo.binder.ui.call.mxaudio.AudioCallActivity;
import com.belrazo.binder.ui.call.uc.IncomingCallActivity;
import com.belrazo.binder.ui.call.uc.UCCallActivity;
import com.belrazo.binder.ui.call.uc.dialpad.DialpadFragment;
import com.belrazo.binder.ui.call.uc.dialpad.MobileContactsFragment;
import com.belrazo.binder.ui.contacts.CallContactsFragment;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.imagepicker.MultiImagePickerActivity;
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
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * <p>
 * Class Navigator is only used to provide help method to navigate between activities.
 * </p>
 */
public class Navigator {
    private static final String logTag = Navigator.class.getSimpleName();
    /**
     * Code-to-class registry shared by all callers. SparseArray.get returns null for a key with no
     * entry, so a code the static block does not register resolves to null until putActivity
     * supplies a class.
     */
    private static SparseArray<Class> activityClasses;

    /**
     * Plain int keys into activityClasses. getActivity accepts any int and returns whatever is
     * stored for it, possibly null.
     */
    public final static int BINDER_ACTIVITY = 0;
    public final static int BINDER_SEARCH_ACTIVITY = 1;
    public final static int FILE_BROWSER_ACTIVITY = 2;
    public final static int INVITE_ACTIVITY = 3;
    public final static int LIVE_MEET_ACTIVITY = 4;
    public final static int MEET_RING_ACTIVITY = 5;
    public final static int MULTI_IMAGE_PICKER_ACTIVITY = 6;
    public final static int PAGER_ACTIVITY = 7;
    public final static int STACK_ACTIVITY = 8;
    public final static int WEB_CLIP_ACTIVITY = 9;
    public final static int WEB_NOTE_ACTIVITY = 10;
    public final static int SPLASH_ACTIVITY = 11;
    public final static int SIP_CALL_ACTIVITY = 12;
    public final static int SIP_INCOMING_CALL_ACTIVITY = 13;
    public final static int CATEGORIES_ACTIVITY = 15;
    public final static int CALL_ACTIVITY = 16;
    public final static int INCOMING_CALL_ACTIVITY = 17;
    public final static int TODO_DETAIL_ACTIVITY = 18;
    public final static int AUDIO_CALL_ACTIVITY = 19;
    public final static int LOGIN_ACTIVITY = 20;
    public final static int WEB_BROWSER_ACTIVITY = 21;

    static {
        // Runs once when Navigator is first loaded, so every lookup starts from these defaults
        // until putActivity overwrites an entry.
        activityClasses = new SparseArray<>();
        activityClasses.put(BINDER_ACTIVITY, (Class) BinderActivity.class);
        activityClasses.put(BINDER_SEARCH_ACTIVITY, (Class) BinderSearchActivity.class);
        activityClasses.put(FILE_BROWSER_ACTIVITY, (Class) MXFileBrowserActivity.class);
        activityClasses.put(INVITE_ACTIVITY, (Class) InviteActivity.class);
        activityClasses.put(LIVE_MEET_ACTIVITY, (Class) LiveMeetActivity.class);
        activityClasses.put(MEET_RING_ACTIVITY, (Class) MeetRingActivity.class);
        activityClasses.put(MULTI_IMAGE_PICKER_ACTIVITY, (Class) MultiImagePickerActivity.class);
        activityClasses.put(PAGER_ACTIVITY, (Class) PagerActivity.class);
        activityClasses.put(STACK_ACTIVITY, (Class) MXStackActivity.class);
        activityClasses.put(WEB_CLIP_ACTIVITY, (Class) WebClipActivity.class);
        activityClasses.put(WEB_NOTE_ACTIVITY, (Class) WebNoteActivity.class);
        activityClasses.put(CATEGORIES_ACTIVITY, (Class) CategoriesActivity.class);
        activityClasses.put(CALL_ACTIVITY, (Class) UCCallActivity.class);
        activityClasses.put(AUDIO_CALL_ACTIVITY, (Class) AudioCallActivity.class);
        activityClasses.put(INCOMING_CALL_ACTIVITY, (Class) IncomingCallActivity.class);
        activityClasses.put(TODO_DETAIL_ACTIVITY, (Class) TodoDetailActivity.class);
        activityClasses.put(LOGIN_ACTIVITY, (Class) LoginActivity.class);
    }

    /**
     * Returns the class currently registered for the code, or null when there is none. Callers
     * such as navigateToStack use the result without checking it.
     */
    public static Class getActivity(int activityCode) {
        return activityClasses.get(activityCode);
    }

    /**
     * Replaces any class already registered for the code. navigateToStack, navigateToCategories,
     * selectCallee and selectBelrazoCallee look their class up here, so they launch the
     * replacement.
     */
    public static void putActivity(int activityCode, Class theClass) {
        activityClasses.put(activityCode, theClass);
    }

    /**
     * Delegates with a null extra bundle, so the Intent carries only the wrapped binder. Both
     * overloads log, so this path writes the log line twice.
     */
    public static void navigateToChat(Context context, UserBinderVO value) {
        Log.i(logTag, "navigateToBinder, context = {}, value = {}", context, value);
        navigateToChat(context, value, null);
    }

    public static void navigateToChat(Context context, UserBinderVO value, Bundle extra) {
        Log.i(logTag, "navigateToBinder, context = {}, value = {}", context, value);

        if (context != null) {
            Intent i = BinderActivity.getStartIntent(context);
            // Parcels.wrap turns the UserBinderVO into a Parcelable under the key "UserBinderVO".
            // The receiving side must read it back with Parcels.unwrap under the same key.
            i.putExtra("UserBinderVO", Parcels.wrap(value));

            // The extras are merged after the binder is put, so an extra bundle that holds its own
            // "UserBinderVO" key overwrites the wrapped value.
            if (extra != null) {
                i.putExtras(extra);
            }

            context.startActivity(i);
        }
    }

    public static void navigateToChat(Context context, UserBinderVO value, int jumpToTab, Bundle extra) {
        Log.i(logTag, "navigateToBinder, context = {}, value = {}", context, value);

        if (context != null) {
            Intent i = BinderActivity.getStartIntent(context);
            i.putExtra("UserBinderVO", Parcels.wrap(value));
            // The tab index travels under "arg_jump_to_tab". Because extra is merged last, a
            // same-named key in it replaces this value too.
            i.putExtra("arg_jump_to_tab", jumpToTab);

            if (extra != null) {
                i.putExtras(extra);
            }

            context.startActivity(i);
        }
    }

    public static void navigateToNewPrivateChat(Context context, InviteesVO inviteesVO) {
        Log.i(logTag, "navigateToNewPrivateChat, context = {}, inviteesVO = {}", context, inviteesVO);

        if (context != null) {
            // New private chats go through MainActivity rather than BinderActivity. This overload
            // passes category 0 and false, and the two overloads below change only those two
            // arguments.
            Intent i = MainActivity.getStartIntentForPrivateChat(context, inviteesVO, 0, false);
            context.startActivity(i);
        }
    }

    public static void navigateToNewPrivateChatWithBot(Context context, InviteesVO inviteesVO, boolean sendMsgDirectly) {
        Log.i(logTag, "navigateToNewPrivateChat, context = {}, inviteesVO = {}", context, inviteesVO);

        if (context != null) {
            // Same as navigateToNewPrivateChat, except that the caller's sendMsgDirectly flag is
            // forwarded while the category stays 0.
            Intent i = MainActivity.getStartIntentForPrivateChat(context, inviteesVO, 0, sendMsgDirectly);
            context.startActivity(i);
        }
    }

    public static void navigateToNewPrivateChatWithCategory(Context context, InviteesVO inviteesVO, long category) {
        Log.i(logTag, "navigateToNewPrivateChatWithCategory, context = {}, inviteesVO = {}, categorySequence = {}", context, inviteesVO, category);

        if (context != null) {
            // Same as navigateToNewPrivateChat, except that the caller's category is forwarded
            // while sendMsgDirectly stays false.
            Intent i = MainActivity.getStartIntentForPrivateChat(context, inviteesVO, category, false);
            context.startActivity(i);
        }
    }

    public static void navigateToAudioCall(Context context, Meet item, Bundle extras) {
        if (context != null) {
            // The extras are handed to AudioCallActivity's factory, unlike navigateToCall, which
            // merges them into the built Intent afterwards.
            Intent i = AudioCallActivity.getStartIntent(context, extras);
            // The Meet is added under "call_item" only when it is non-null, so the activity may
            // find the key absent.
            if (item != null) {
                i.putExtra("call_item", item);
            }
            context.startActivity(i);
        }
    }

    public static void navigateToCall(Context context, Call call, Bundle extras) {
        if (context != null) {
            Intent i = UCCallActivity.getStartIntent(context, call);
            // The extras are merged after the factory has built the Intent from call, so a key in
            // extras with the same name as one the factory set replaces it.
            if (extras != null) {
                i.putExtras(extras);
            }
            context.startActivity(i);
        }
    }

    public static void navigateToIncomingCall(Context context, Call call, Bundle extras) {
        // All three LiveMeetManager checks must be false. If a meet is in progress, a ring is
        // showing or a call is active, the incoming call is only logged and this path starts no
        // second screen over the current session.
        if (!LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isAlreadyRinging() && !LiveMeetManager.isCallActive()) {
            Log.i(logTag, "navigateToIncomingCall");
            if (context != null) {
                Intent i = IncomingCallActivity.getStartIntent(context, call);
                if (extras != null) {
                    i.putExtras(extras);
                }
                context.startActivity(i);
            }
        } else {
            Log.w(logTag, "navigateToIncomingCall: meet existing");
        }
    }

    public static void navigateToRing(Context context, UserBinder binder, RingManager.RingType ringType) {
        // Same busy check as navigateToIncomingCall. Here the busy case still reports the session
        // to LiveMeetManager instead of only logging it.
        if (!LiveMeetManager.isMeetInProgress() && !LiveMeetManager.isAlreadyRinging() && !LiveMeetManager.isCallActive()) {
            Log.i(logTag, "navigateToRing");
            if (context != null) {
                Intent i = MeetRingActivity.getStartIntent(context);
                // FLAG_ACTIVITY_NEW_TASK lets the ring screen start from a context that is not an
                // activity, such as a service or receiver, which Android requires for such
                // contexts.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The entity is copied into a UserBinderVO so that Parceler can wrap it, as in the
                // chat intents.
                UserBinderVO value = new UserBinderVO();
                value.copyFrom(binder);
                i.putExtra("UserBinderVO", Parcels.wrap(value));
                // RingType is an enum, so it goes in as a Serializable extra under "ring_type".
                i.putExtra("ring_type", ringType);

                context.startActivity(i);
            }
        } else {
            Log.w(logTag, "navigateToRing: meet existing");
            // The else branch dereferences binder, so callers must pass a non-null binder even
            // when the context is null or a session is busy.
            LiveMeetManager.checkReceivedCall(binder.getSessionKey());
        }
    }

    public static void navigateToSearchResult(Context context, UserBinder binder, String boardId, int tab, BinderFeed binderFeed, BinderTodo todo) {
        Log.i(logTag, "navigateToSearchResult, context = {}, binder = {}, boardId = {}, tab = {}, feed = {}", context, binder, boardId, tab, todo);

        if (context != null) {
            Intent i = MainActivity.getStartIntentForSearch(context, binder, boardId, tab, binderFeed, todo);
            context.startActivity(i);
        }
    }

    public static void navigateToBinder(Context context, UserBinder binder) {
        Log.i(logTag, "navigateToBinder, context = {}", context);

        if (context != null) {
            // Opening, creating, first-run and timeline all route through MainActivity factories,
            // so MainActivity reads which case it is from the Intent.
            Intent i = MainActivity.getStartIntentForOpenBinder(context, binder);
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

    public static void navigateToTimeline(Context context, Intent srcIntent) {
        Log.i(logTag, "navigateToTimeline, context = {}, srcIntent = {}", context, srcIntent);

        if (context != null) {
            // srcIntent is passed unchanged to MainActivity's factory. This method neither reads
            // nor alters it.
            Intent i = MainActivity.getStartIntentForTimeline(context, srcIntent);
            context.startActivity(i);
        }
    }

    public static void navigateToLogin(Context context, Intent srcIntent) {
        Log.i(logTag, "navigateToLogin, context = {}, srcIntent = {}", context, srcIntent);

        if (context != null) {
            // Like navigateToTimeline, the source Intent goes to the factory untouched.
            Intent i = LoginActivity.getStartIntent(context, srcIntent);
            context.startActivity(i);
        }
    }

    public static void navigateToLoginAfterSignedOut(Context context, Intent intent) {
        Log.i(logTag, "navigateToLoginAfterSignedOut, context = {}", context);

        if (context != null) {
            // A null intent selects the one-argument factory. Otherwise the given intent goes to
            // the two-argument overload, and the parameter is reassigned to the Intent that
            // overload returns, which is the one started.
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
            // Global search needs no arguments beyond the context.
            Intent i = GlobalSearchActivity.getStartIntent(context);
            context.startActivity(i);
        }
    }

    public static void navigateToPageView(Context context, BinderObject binderObject, EntityBase entityBase) {
        Log.i(logTag, "navigateToPageView()");
        // Only pages and files can open in the pager. Any other entity, including null because
        // instanceof is false for null, is logged and ignored before the context is even checked.
        if (!(entityBase instanceof BinderPage || entityBase instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getStartIntent(context, binderObject, entityBase);
            context.startActivity(intent);
        }

    }

    public static void navigateToCommentAtPageView(Context context, BinderObject binderObject, BinderFolder folder, EntityBase entityBase) {
        Log.i(logTag, "navigateToCommentAtPageView()");
        // Same page-or-file guard as navigateToPageView. folder is passed only on this comment
        // path.
        if (!(entityBase instanceof BinderPage || entityBase instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getCommentAtPageStartIntent(context, binderObject, folder, entityBase);
            context.startActivity(intent);
        }
    }

    public static void navigateToAnnotationAtPageView(Context context, BinderObject binderObject, EntityBase entityBase
            , boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToAnnotationAtPageView()");
        // Same guard. callFromAnnotationSDK is forwarded unchanged to PagerActivity.
        if (!(entityBase instanceof BinderPage || entityBase instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getAnnotationAtPageStartIntent(context, binderObject, entityBase, callFromAnnotationSDK);
            context.startActivity(intent);
        }
    }

    public static void navigateToSignAtFile(Context context, BinderObject binderObject, SignatureFile signatureFile
            , boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}",
                context, binderObject, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            // Signature files skip the page-or-file guard. The three signing methods differ only
            // in the ViewSignStage they pass: SIGN here, then VIEW and PREPARING below.
            Intent intent = PagerActivity.getSignAtPageStartIntent(context, binderObject, signatureFile
                    , PagerActivity.ViewSignStage.SIGN, callFromAnnotationSDK);
            context.startActivity(intent);
        }
    }

    public static void navigateToViewSignAtFile(Context context, BinderObject binderObject, SignatureFile signatureFile
            , boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}",
                context, binderObject, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            // Opens the same signing pager in the VIEW stage.
            Intent intent = PagerActivity.getSignAtPageStartIntent(context, binderObject, signatureFile
                    , PagerActivity.ViewSignStage.VIEW, callFromAnnotationSDK);
            context.startActivity(intent);
        }
    }

    public static void navigateToContinuePrepareSignAtFile(Context context, BinderObject binderObject,
                                                                  SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToContinuePrepareSignAtFile() called with: context = {}, binderObject = {}, " +
                "signatureFile = {}, callFromAnnotationSDK = {}", context, binderObject, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            // Opens the same signing pager in the PREPARING stage.
            Intent intent = PagerActivity.getSignAtPageStartIntent(context, binderObject, signatureFile
                    , PagerActivity.ViewSignStage.PREPARING, callFromAnnotationSDK);
            context.startActivity(intent);
        }
    }

    public static void navigateToEditAtPageView(Context context, BinderObject binderObject, EntityBase entityBase
            , boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToEditAtPageView()");
        // Same page-or-file guard, leading to the edit-mode factory.
        if (!(entityBase instanceof BinderPage || entityBase instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getEditAtPageStartIntent(context, binderObject, entityBase, callFromAnnotationSDK);
            context.startActivity(intent);
        }
    }

    public static void navigateToAutoRecordingAtPageView(Context context, BinderObject binderObject, EntityBase entityBase) {
        Log.i(logTag, "navigateToAutoRecordingAtPageView()");
        // Same page-or-file guard. This factory takes no callFromAnnotationSDK flag.
        if (!(entityBase instanceof BinderPage || entityBase instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.getAutoRecordingAtPageStartIntent(context, binderObject, entityBase);
            context.startActivity(intent);
        }
    }

    public static void navigateToMeet(Context context, Bundle extras) {
        if (context != null) {
            // The extras go to LiveMeetActivity's factory rather than being merged here.
            Intent intent = LiveMeetActivity.getStartIntent(context, extras);
            context.startActivity(intent);
        }
    }

    public static void clearTopActivitiesInMeet() {
        // Uses the application context because this method takes none. FLAG_ACTIVITY_CLEAR_TOP
        // finishes any activities above an existing LiveMeetActivity in its task and brings it
        // forward, and NEW_TASK is needed to start from a context that is not an activity.
        Intent i = new Intent(ApplicationDelegate.getContext(), LiveMeetActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ApplicationDelegate.getContext().startActivity(i);
    }

    public static void finishAndClearTask(Context context) {
        // Delegates to ExitActivity, passing the context on without a null check.
        ExitActivity.exitAndClearFromRecentTasks(context);
    }

    public static void navigateToMeet(Context context, int panelId, int orientation) {
        if (context != null) {
            // Overload that lets LiveMeetActivity's factory build the Intent from a panel id and
            // an orientation instead of a Bundle.
            Intent intent = LiveMeetActivity.getStartIntent(context, panelId, orientation);
            context.startActivity(intent);
        }
    }

    public static void navigateToBinderSearch(Context context, BinderObject binderObject) {
        Log.i(logTag, "navigateToBinderSearch()");
        if (context != null) {
            // binderObject goes unchecked to BinderSearchActivity's factory.
            Intent intent = BinderSearchActivity.getStartIntent(context, binderObject);
            context.startActivity(intent);
        }
    }

    public static void navigateToBilling(Context context) {
        Log.i(logTag, "navigateToBilling()");
        if (context != null) {
            // Hands the class to UIDevice.showAdaptiveUI instead of building an Intent here, so
            // UIDevice decides how the screen is launched.
            UIDevice.showAdaptiveUI(context, BillingActivity.class);
        }
    }

    public static void navigateToStack(Context context, Class<? extends Fragment> classPrimaryFragment, Bundle bundle) {
        // STACK_ACTIVITY is looked up at call time, so a class registered through putActivity is
        // the one started. context, classPrimaryFragment and the looked-up class are used without
        // null checks.
        Intent intent = new Intent(context, getActivity(STACK_ACTIVITY));
        // The "force_fullscreen" extra is always true on this path.
        intent.putExtra("force_fullscreen", true);

        String classNamePrimaryFragment = classPrimaryFragment.getName();
        if (!TextUtils.isEmpty(classNamePrimaryFragment)) {
            // The stack activity gets the fragment as a class-name string under
            // "primary_fragment_clazz" and its arguments as a nested Bundle under
            // "primary_fragment_args", not merged into the top-level extras.
            intent.putExtra("primary_fragment_clazz", classNamePrimaryFragment);
        }

        if (bundle != null) {
            intent.putExtra("primary_fragment_args", bundle);
        }
        context.startActivity(intent);
    }

    public static void navigateToDialpad(Context context, Bundle args) {
        // Names MXStackActivity directly, so unlike navigateToStack this path does not use a
        // replacement registered for STACK_ACTIVITY.
        UIDevice.showAdaptiveUI(context, MXStackActivity.class, DialpadFragment.class, args);
    }

    public static void navigateToCategories(Context context, boolean showBack) {
        Log.i(logTag, "navigateToCategories()");
        Class cls = getActivity(CATEGORIES_ACTIVITY);
        // The static block registers CategoriesActivity, so cls is null only after putActivity has
        // stored null for this code. In that case the method logs and returns without starting
        // anything.
        if (cls == null) {
            Log.w(logTag, "navigateToCategories(), cannot find CATEGORIES_ACTIVITY!");
            return;
        }

        Intent intent = new Intent(context, cls);
        intent.putExtra("showBack", showBack);
        // addFlags keeps any flags already on the Intent and adds NEW_TASK, so a context that is
        // not an activity can start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void selectCallee(Context context, Fragment fragment) {
        Log.i(logTag, "selectCallee");
        Bundle bundle = new Bundle();
        // The picked-contacts fragment receives select_callee in its arguments. Both callee
        // pickers set it to true.
        bundle.putBoolean("select_callee", true);
        // selectCallee and selectBelrazoCallee use the same request code, so the fragment's result
        // handler cannot tell them apart by request code alone.
        UIDevice.showAdaptiveUIForResult(context, fragment, 0x79, getActivity(STACK_ACTIVITY), MobileContactsFragment.class.getName(), bundle);
    }

    public static void selectBelrazoCallee(Context context, Fragment fragment) {
        Log.i(logTag, "selectBelrazoCallee");
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_callee", true);
        // Org membership and org name are read from the profile singleton when this runs and
        // copied into the arguments. The contacts fragment therefore sees the values as of the
        // call, not later changes.
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        bundle.putBoolean("is_org_member", myProfileInteractor.isOrgMember());
        bundle.putString("org_name", myProfileInteractor.getOrgName());
        // Launched for result through the given fragment, with the same stack activity and request
        // code as selectCallee but a different contacts fragment.
        UIDevice.showAdaptiveUIForResult(context, fragment, 0x79, getActivity(STACK_ACTIVITY), CallContactsFragment.class.getName(), bundle);
    }

    public static void navigateToWebBrowser(Context context, String url) {
        Log.i(logTag, "navigateToWebBrowser");

        // url passes unchanged to AbsWebBrowserActivity's factory, and context is used without a
        // null check.
        Intent intent = AbsWebBrowserActivity.getStartIntent(context, url);
        context.startActivity(intent);
    }
}
