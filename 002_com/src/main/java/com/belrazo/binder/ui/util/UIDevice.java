/*
 * Static helpers for the UI layer, grouped by job: screen metrics (density, size, orientation, dp
 * and px conversion), opening screens hosted by an MXStackActivity, soft keyboard control, toasts,
 * media and link intents, and package and network queries. Screens open through showAdaptiveUI. It
 * puts a fragment class name and an argument bundle into intent extras, and the started activity
 * can later push, pop or finish through the helpers that act only when the activity is an
 * MXStackActivity. Two static fields hold the only state shared between calls: the
 * exitOnBackPressed flag and the last single long toast. Every member is static, so the class is
 * never instantiated.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrazo.binder.model.util.CoreDeviceUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BBCodePreviewFragment;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.meet.floating.MeetFloatingViewMgr;
import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.binder.util.Size;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class UIDevice {
    /**
     * Log tag, read only by exitFloating.
     */
    private static final String TAG = "UIDevice";

    public static final String EXTRA_ADAPTIVE_CLOSE_ACTIVITY = "@close_parent_activity";
    public static final String PREF_TIMELINE_COACHMARK_SHOWN = "pref_timeline_coachmark_shown";
    public static final String PREF_CONVERSATION_COACHMARK_SHOWN = "pref_conversatiion_coachmark_shown";
    public static final String PREF_LIVEMEET_COACHMARK_SHOWN = "pref_livemeet_coachmark_shown";

    /**
     * Defaults to true until setExitOnBackPressed changes it. Being static, one value is shared by
     * every caller in the process.
     */
    private static boolean exitOnBackPressed = true;
    /**
     * Holds the toast most recently created by showSingleLongToast, so that a later call or
     * cancelSingleLongToast can cancel it. It is static, so the toast is shared across all
     * screens.
     */
    private static Toast singleLongToast;

    /**
     * Returns true if the screen is locked
     */
    public static final boolean isScreenOff(Context context) {
        // Reports the keyguard's restricted input mode rather than the display's power state, so
        // the answer tracks whether the lock screen is in force.
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Check if there is any application that can handle the intent
     * 
     * @param context
     * @param intent
     * @return
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // A null context or intent answers false instead of throwing.
        if (intent == null || context == null) {
            return false;
        }
        // resolveActivity yields null when no installed activity matches. A false result therefore
        // means startActivity with this intent would throw ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static int getScreenDensity(Context context) {
        // A null context yields 0, which fails every density check below: 213 for tvdpi, the 201
        // to 240 range, 120, 160 and 320.
        if (context == null) {
            return 0;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float getDensity(Context context) {
        // A null context yields a factor of 1.0, so callers that scale by it leave their values
        // unchanged.
        if (context == null) {
            return 1.0F;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Unlike the density getters, this method does not check the context for null.
     */
    public static Size getScreenSize(Context context) {
        Size size = new Size();
        int screen_Width = context.getResources().getDisplayMetrics().widthPixels;
        int screen_Height = context.getResources().getDisplayMetrics().heightPixels;
        size.width = screen_Width;
        size.height = screen_Height;
        return size;
    }

    /**
     * For an Activity, the full screen size is replaced by the window's visible display frame.
     * That frame leaves out the status bar and any area covered by the soft keyboard. A frame
     * height of 0 means the window has no frame yet, so the full screen size from getScreenSize is
     * kept.
     */
    public static Size getScreenClientSize(Context context) {
        Size size = getScreenSize(context);
        if (context instanceof Activity) {
            Rect rect = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            if (rect.height() != 0) {
                size.height = rect.height();
                size.width = rect.width();
            }
        }
        return size;
    }

    public static int getScreenWidthInDp(Context context) {
        // The scale is densityDpi divided by the 160 baseline, and the quotient is truncated
        // rather than rounded. For example, 480 dpi gives a scale of 3.0, and a 1080 px wide
        // screen comes out as 360.
        final float scale = getScreenDensity(context) / 160.0F;
        return (int) (context.getResources().getDisplayMetrics().widthPixels / scale);
    }

    /**
     * Retrieve whether the screen density is tvdpi (213).
     *
     * @param context the context to be retrieved
     * @return true if the density is tvdpi
     */
    public static boolean isTvDpi(Context context) {
        if (context == null) {
            return false;
        }
        return getScreenDensity(context) == 213;
    }

    public static boolean isHdpi(Context context) {
        if (context == null) {
            return false;
        }
        int dpi = getScreenDensity(context);

        // The range (200, 240] takes in both 213 and 240, so isHdpi is also true wherever isTvDpi
        // is true.
        if (dpi > 200 && dpi <= 240) {
            return true;
        }

        return false;
    }

    public static boolean isLdpi(Context context) {
        // This and the next two checks need an exact match. A device reporting 280 or 420 dpi
        // satisfies none of them, and isHdpi is the only range check.
        return getScreenDensity(context) == 120;
    }

    public static boolean isMdpi(Context context) {
        return getScreenDensity(context) == 160;
    }

    public static boolean isXhdpi(Context context) {
        return getScreenDensity(context) == 320;
    }

    public static int getCurrentOrientation(Context context) {
        // Maps landscape to 0, portrait to 1 and any other value to -1. These are not the
        // Configuration constants (landscape is 2 there), so callers must compare against 0 and 1.
        int ori = context.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE)
            return 0;
        if (ori == Configuration.ORIENTATION_PORTRAIT)
            return 1;
        return -1;
    }

    public static boolean isScreenLandscape(Context context) {
        int ori = context.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
        // 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Uses the same rounding in the other direction. For example, 100 px at density 2.625
        // gives 38.095 + 0.5, which becomes 38.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Every showAdaptiveUI overload funnels into the seven-argument form, filling in the defaults:
     * no fragment, no args, a null tag, root false and flag 0.
     */
    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass) {
        showAdaptiveUI(context, activityClass, (Bundle) null);
    }

    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass, Bundle args) {
        showAdaptiveUI(context, activityClass, (String) null, args);
    }

    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass, Class<? extends Fragment> clazz,
            Bundle args) {
        // Passes the fragment class on as its fully qualified name, the same string form the other
        // overloads carry in the intent extra. A null clazz throws here.
        showAdaptiveUI(context, activityClass, clazz.getName(), args);
    }

    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args) {
        showAdaptiveUI(context, activityClass, clazz, args, false);
    }

    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args,
            boolean root) {
        showAdaptiveUI(context, activityClass, clazz, args, (String) null, root, 0);
    }

    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args, String tag) {
        showAdaptiveUI(context, activityClass, clazz, args, tag, false, 0);
    }

    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args, String tag,
            boolean root) {
        showAdaptiveUI(context, activityClass, clazz, args, tag, root, 0);
    }

    public static void showAdaptiveUI(Context context,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args, String tag,
            boolean root, int flag) {
        // Builds an explicit intent to activityClass. The fragment name goes under the key
        // primary_fragment_clazz and the bundle under primary_fragment_args, so the receiving
        // activity must read these same keys.
        Intent intent = new Intent(context, activityClass);
        // A null or empty class name leaves the extra out entirely rather than storing an empty
        // value.
        if (!TextUtils.isEmpty(clazz)) {
            intent.putExtra("primary_fragment_clazz", clazz);
        }

        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }

        // Starting an activity from the Application context happens outside any task, and Android
        // requires FLAG_ACTIVITY_NEW_TASK for that; without it, startActivity throws.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // A nonzero flag is ORed in with addFlags, so it adds to NEW_TASK rather than replacing
        // it.
        if (flag != 0) {
            intent.addFlags(flag);
        }

        context.startActivity(intent);
    }

    public static void showAdaptiveUIForResult(Context context, Fragment fragment, int requestCode,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args) {
        showAdaptiveUIForResult(context, fragment, requestCode, activityClass, clazz, args,
                (String) null);
    }

    public static void showAdaptiveUIForResult(Activity activity, int requestCode,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args) {
        showAdaptiveUIForResult(activity, requestCode, activityClass, clazz, args, (String) null);
    }

    /**
     * Starts the activity through the fragment, so onActivityResult is delivered to that fragment.
     * The context is used only to build the intent, and no NEW_TASK handling is done here.
     */
    public static void showAdaptiveUIForResult(Context context, Fragment fragment, int requestCode,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args, String tag) {
        Intent intent = new Intent(context, activityClass);
        if (!TextUtils.isEmpty(clazz)) {
            intent.putExtra("primary_fragment_clazz", clazz);
        }

        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }

        fragment.startActivityForResult(intent, requestCode);
    }

    public static void showAdaptiveUIForResult(Activity activity, int requestCode,
            Class<? extends MXStackActivity> activityClass, String clazz, Bundle args, String tag) {
        // This Activity overload returns quietly for a null activity. The Fragment overload above
        // has no such check.
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, activityClass);
        if (!TextUtils.isEmpty(clazz)) {
            intent.putExtra("primary_fragment_clazz", clazz);
        }

        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * On a tablet, closes the StackFragment found at most two levels up the parent chain: the
     * parent, then the grandparent. Deeper nesting, or no StackFragment at all, leaves everything
     * open. On other devices, the hosting activity is finished only when it is an MXStackActivity.
     */
    public static void destroyAdaptiveUI(Context context, Fragment fragment) {
        if (fragment == null) {
            return;
        }

        if (AndroidUtils.isTablet(context)) {
            Fragment parent = fragment.getParentFragment();
            if (parent == null) {
                return;
            }

            if (!(parent instanceof StackFragment)) {
                parent = parent.getParentFragment();
            }
            if (parent instanceof StackFragment) {
                ((StackFragment) parent).dismissAllowingStateLoss();
            }
        } else {
            Activity activity = fragment.getActivity();
            if (activity instanceof MXStackActivity) {
                activity.finish();
            }
        }
    }

    /**
     * True for the IME Done action or for an Enter key down event. An Enter key up answers false,
     * so a press that arrives as both a down and an up event is counted once.
     */
    public static boolean isActionDone(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            return true;
        }
        return false;
    }

    /**
     * The same test as isActionDone, but for the Send action. Enter key down counts here too, so
     * both helpers answer true for Enter whatever the IME action is.
     */
    public static boolean isActionSend(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            return true;
        }
        if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            return true;
        }
        return false;
    }

    /**
     * Scans every network the manager reports and returns true at the first one in the CONNECTED
     * state. A missing manager or a null array answers false. getNetworkInfo, by contrast, returns
     * only the active network.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The answer reflects whether the device declares telephony support. A null context or package
     * manager answers false.
     */
    public static boolean supportSMS(Context context) {
        if (context == null) {
            return false;
        }

        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return false;
        }

        return manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The empty string is returned only when the package lookup throws. A package without a
     * versionName gives null instead.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * getLongVersionCode exists from API level 28 onward. The method returns 0 only when the
     * package lookup throws.
     */
    public static long getVersionCode(Context context) {
        long version = 0;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Both build fields are lowercased, so matching ignores case, and either substring alone is
     * enough for true.
     */
    public static boolean isKindle() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // check if manufacturer has 'amazon' string,
        // or model has 'kfapwi' string
        if (manufacturer.toLowerCase().indexOf("amazon") != -1) {
            return true;
        } else if (model.toLowerCase().indexOf("kfapwi") != -1) {
            return true;
        }

        return false;
    }

    /**
     * SHOW_IMPLICIT is a request rather than a forced show, aimed at the given EditText.
     */
    public static void showSoftKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(final Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // A detached view has no window token. In that case the hide request goes through the top
        // activity's root view, posted 50 ms later on that view's queue, so the token is read when
        // the runnable runs rather than now. If there is no top activity, nothing happens.
        if (view.getWindowToken() == null) {
            if (ApplicationDelegate.getTopActivity() != null) {
                // If the view doesn't have window token, then use the top most activity's root
                // view's window token to hide soft keyboard
                final View rootView = ApplicationDelegate.getTopActivity().getWindow().getDecorView().getRootView();
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    }
                }, 50);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard for whichever view currently holds focus, and does nothing when no view
     * is focused. HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED in place.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the soft keyboard after the given delay.
     * 
     * @param editText
     * @param context
     * @param delayMillis
     */
    public static void showSoftKeyboardDelayed(final EditText editText, final Context context,
            long delayMillis) {
        if (context == null || editText == null) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this method has to be called on a
        // thread that has one, usually the main thread. No handle is returned, so the delayed show
        // cannot be cancelled.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Every pushFragment overload ends up at one of the two five- and six-argument forms. The
     * class variant instantiates the fragment with null arguments and relies on the later
     * setArguments call to attach args.
     */
    public static void pushFragment(Activity activity, Class<? extends Fragment> clazz,
            Bundle args, boolean useAnimation) {
        pushFragment(activity, clazz, args, useAnimation, (String) null);
    }

    public static void pushFragment(Activity activity, Fragment fragment, Bundle args,
            boolean useAnimation) {
        pushFragment(activity, fragment, args, useAnimation, (String) null);
    }

    public static void pushFragment(Activity activity, Class<? extends Fragment> clazz,
            Bundle args, boolean useAnimation, String tag) {
        Fragment fragment = Fragment.instantiate(activity, clazz.getName(), null);
        pushFragment(activity, fragment, args, useAnimation, tag);
    }

    public static void pushFragment(Activity activity, Fragment fragment, Bundle args,
            boolean useAnimation, String tag) {
        if (activity == null || fragment == null) {
            return;
        }

        // Arguments are set before the push. setArguments throws if the fragment is already
        // attached to a FragmentManager whose state is saved. On an activity that is not a stack
        // activity, the arguments are still set, but nothing is shown.
        fragment.setArguments(args);
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).push(fragment, tag);
        }
    }

    /**
     * Same as the tag overload, but it passes the enter and exit animation resources to the stack
     * activity's push.
     */
    public static void pushFragment(Activity activity, Fragment fragment, Bundle args,
            int closeEnterAnim, int closeExitAnim, String tag) {
        if (activity == null || fragment == null) {
            return;
        }

        fragment.setArguments(args);
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).push(fragment, closeEnterAnim, closeExitAnim, tag);
        }
    }

    /**
     * isStackActivity is false for null, so this and the other stack helpers accept a null
     * activity and do nothing.
     */
    public static void popFragment(Activity activity) {
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).pop();
        }
    }

    /**
     * overridePendingTransition(0, 0) has to follow finish to apply to the closing transition. On
     * tablets it removes the exit animation.
     */
    public static void destroyAdaptiveUI(Activity activity) {
        if (isStackActivity(activity)) {
            activity.finish();
            if (AndroidUtils.isTablet(activity)) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * setResult must come before finish, because the result is delivered as the activity finishes.
     */
    public static void destroyAdaptiveUI(Activity activity, int resultCode, Intent data) {
        if (isStackActivity(activity)) {
            activity.setResult(resultCode, data);
            activity.finish();
            if (AndroidUtils.isTablet(activity)) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Sets the result and finishes the current adaptive UI.
     * 
     * @param activity
     * @param resultCode
     * @param data
     */
    public static void destroyAdaptiveUIForResult(Activity activity, int resultCode, Intent data) {
        // Same as the three-argument destroyAdaptiveUI, except that it never suppresses the
        // closing transition on tablets.
        if (isStackActivity(activity)) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * The cast is unchecked. A wrong T surfaces as a ClassCastException at the caller's
     * assignment, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSystemService(Context context, String serviceName) {
        return (T) context.getSystemService(serviceName);
    }

    /**
     * Nothing opens if the URL cannot be turned into a Uri. NEW_TASK lets non-activity contexts
     * start the viewer. When no app handles the Uri, the ActivityNotFoundException is only
     * printed.
     */
    public static void openURL(Context context, URL url) {
        if (context == null || url == null) {
            return;
        }

        Uri uri = ImagePathUtil.toUri(url);
        if (uri == null) {
            return;
        }

        Intent openURL = new Intent(Intent.ACTION_VIEW, uri);
        openURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(openURL);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void playVideo(Context context, Uri uri) {
        startPlayer(context, uri);
    }

    /**
     * The intent is explicit to PlayerActivity and is also limited to this app's package. setFlags
     * comes first, so NEW_TASK is the only flag set. The extension extra is put in as null on
     * purpose.
     */
    private static void startPlayer(Context context, Uri uri) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String) null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    /**
     * The .mov check ignores case, so CLIP.MOV matches. For such files the warning alert comes
     * first, and playback starts from the listener's onCancelled callback.
     */
    public static void playVideo(final Context context, final String path) {
        boolean show_warning = path.toLowerCase().endsWith(".mov");
        if (show_warning) {
            MXAlertDialog.showAlert(context, context.getString(R.string.Mov_file_play_warning),
                    new MXAlertDialog.OnAlertDialogListener() {

                        @Override
                        public void onCancelled() {
                            playVideoOrShowError(context, path);
                        }
                    });
        } else {
            playVideoOrShowError(context, path);
        }
    }

    /**
     * When the core player reports false, the failure is shown as a short toast instead of being
     * returned.
     */
    private static void playVideoOrShowError(Context context, String path) {
        if (!CoreDeviceUtil.playVideo(context, path)) {
            showToastMessage(context, context.getString(R.string.Failed));
        }
    }

    /**
     * Builds the same intent as startPlayer, so audio and video open in the same player activity.
     */
    public static void playAudio(Context context, Uri uri) {
        Intent intent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        intent.setPackage(context.getPackageName());
        intent.setData(uri);
        intent.putExtra("extension", (String) null);
        intent.setAction("com.belrazo.binder.player.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(intent);
    }

    /**
     * Wrapping the send intent in a chooser makes the user pick a target each time. NEW_TASK on
     * the chooser lets any context, not just an activity, start it.
     */
    public static void shareText(Context context, String title, String content) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        Intent chooser = Intent.createChooser(intent, context.getString(R.string.Share));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(chooser);
    }

    public static boolean isExitOnBackPressed() {
        return exitOnBackPressed;
    }

    public static void setExitOnBackPressed(boolean exitOnBackPressed) {
        UIDevice.exitOnBackPressed = exitOnBackPressed;
    }

    /**
     * Does nothing for a null activity or one that is not a stack activity. isTopView answers
     * false in that case.
     */
    public static void showRootView(Activity activity) {
        if (isStackActivity(activity)) {
            ((MXStackActivity) activity).showRootView();
        }
    }

    public static boolean isTopView(Activity activity, Class<? extends Fragment> clazz) {
        return isStackActivity(activity) ? ((MXStackActivity) activity).isTopView(clazz) : false;
    }

    /**
     * A short toast shown at screen center rather than at the default position.
     */
    public static void showToastMessageCenter(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastMessageCenter(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Delegates to the CharSequence form of showShortToast, so the toast uses the default
     * position.
     */
    public static void showToastMessage(Context context, String message) {
        UIDevice.showShortToast(context, message);
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     *
     * @param context
     * @param resId
     * @param showBackground if set true, the toast will be show, even the app is in background
     */
    public static void showShortToast(Context context, int resId, boolean showBackground) {
        // showBackground true skips the check. Otherwise the toast appears only while the app is
        // in the foreground; calls made in the background are dropped, not queued.
        if (showBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param context
     * @param text
     * @param showBackground if set true, the toast will be show, even the app is in background
     */
    public static void showShortToast(Context context, CharSequence text, boolean showBackground) {
        if (showBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     *
     * @param context
     * @param resId
     * @param showBackground if set true, the toast will be show, even the app is in background
     */
    public static void showLongToast(Context context, int resId, boolean showBackground) {
        if (showBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param context
     * @param text
     * @param showBackground if set true, the toast will be show, even the app is in background
     */
    public static void showLongToast(Context context, CharSequence text, boolean showBackground) {
        if (showBackground || Foreground.get(context).isForeground()) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show long toast only once. If the toast is showing when call this method again the previous
     * toast will be cancel
     */
    public static void showSingleLongToast(Context context, int resId) {
        // The previous toast is cancelled before it is replaced. Two calls in a row leave only the
        // second toast visible. Only toasts made by this method are affected.
        if (singleLongToast != null) {
            singleLongToast.cancel();
        }
        singleLongToast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        singleLongToast.show();
    }

    /**
     * The field keeps its reference after cancelling, so the next showSingleLongToast cancels it
     * again before replacing it.
     */
    public static void cancelSingleLongToast() {
        if (singleLongToast != null) {
            singleLongToast.cancel();
        }
    }

    /**
     * Returns only the active network, which can be null when no network is active, so callers
     * must check for null.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            return connectivity.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * instanceof is false for null, which is why the helpers that call this need no separate null
     * check.
     */
    private static boolean isStackActivity(Activity activity) {
        return activity instanceof MXStackActivity;
    }

    /**
     * Get the horizontal padding in the SlidingPaneLayout or Left Panel for Master-Detail pages.
     * 
     * @param context
     * @return
     */
    public static int getSlidingOrLeftPaneWidth(Context context) {
        // On a phone, the minimum width is returned. On other devices, a screen whose first
        // dimension is wider than three minimums gets a third of it. For example, with a minimum
        // of 300 px, a width of 1200 gives 400, while a width of 800 (not above 900) gives 300.
        int min_padding = (int) context.getResources()
                .getDimension(R.dimen.left_sliding_or_pane_min_width);
        if (AndroidUtils.isPhone(context)) {
            // For phone, will not pan the left, directly return the min_padding.
            return min_padding;
        } else {
            int[] size = AndroidUtils.getWidthAndHeight(context);
            // If the width is larger than 3 times of min_padding, then the max_padding is 1/3 of
            // the screen width. Otherwise, always set with the min_padding for the left side panel
            // width.
            if (size[0] > (3 * min_padding)) {
                return size[0] / 3;
            } else {
                return min_padding;
            }
        }
    }

    /**
     * The download manager must be enabled and the external storage mounted.
     */
    public static boolean isDownloadManagerEnabled(Context context) {
        // getApplicationEnabledSetting throws IllegalArgumentException if that package is not
        // installed. A default or enabled state passes on to the storage check, which requires
        // storage that is fully mounted, not read-only.
        int state = context.getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            return false;
        }
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The top of the visible frame equals the status bar's height while it is shown. The result is
     * 0 in fullscreen or before the window has a frame. The Context overload below reads the
     * system dimension instead, whether the bar is shown or not.
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect rectangle = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * The keyboard counts as showing when the visible bottom edge is above two thirds of the decor
     * height. For example, with a decor height of 1920 the threshold is 1280, so a bottom of 1100
     * answers true and a bottom of 1800 answers false.
     */
    public static boolean isSoftShowing(Activity activity) {
        // Use temp variables during calculations to avoid multiple calls of the getter methods
        // getHeight() and getWindowVisibleDisplayFrame().
        final int screenHeight = activity.getWindow().getDecorView().getHeight();
        final Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return (screenHeight * 2 / 3) > rect.bottom;
    }

    /**
     * Check whether the permission is declared in manifest file
     * 
     * @param context
     * @param permission the permission to check, such as
     *            android.Manifest.permission.READ_EXTERNAL_STORAGE
     * @return true if the permission is declared otherwise, return false.
     */
    public static boolean isPermissionDeclared(@NonNull Context context,
            @NonNull String permission) {
        // Runs an exact, case-sensitive scan of the manifest's requested permissions. A failed
        // lookup or an empty list answers false.
        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    for (String p : info.requestedPermissions) {
                        if (p.equals(permission)) {
                            return true;
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns null when the lookup fails, so callers must handle a missing icon.
     */
    public static Drawable getAppIcon(Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getIdentifier returns 0 when the named dimension is missing, so the result stays 0. The
     * pixel offset is truncated to an int.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    /**
     * Make meet floating window full screen
     */
    public static void exitFloating() {
        // Logs the call, then asks the floating meet view manager to switch to full screen.
        Log.i(TAG, "exitFloating");
        MeetFloatingViewMgr.getInstance().switchToFullScreen();
    }

    /**
     * Show call failed
     * 
     * @param context
     */
    public static void showCallFailedAlert(Context context) {
        // The listener's onCancelled is empty, so dismissing the alert does nothing more.
        MXAlertDialog.showAlert(context,
                ApplicationDelegate.getString(R.string.Unable_to_make_the_call_Please_try_again_later),
                new MXAlertDialog.OnAlertDialogListener() {
                    @Override
                    public void onCancelled() {
                    }
                });
    }

    /**
     * Open the image's link, or otherwise start the image preview
     * 
     * @param context
     * @param v
     */
    public static void tapOnBBCodeImage(Context context, ImageView v) {
        // The link tag takes precedence over the image URL tag. A malformed link leaves url null,
        // openURL then returns at once, and the preview is not tried as a fallback. Both tags must
        // hold Strings, or the casts throw. The preview opens BBCodePreviewFragment in
        // MXStackActivity with the URL under img_url.
        String img_link = (String) v.getTag(R.id.tag_img_link);
        if (!TextUtils.isEmpty(img_link)) {
            URL url = null;
            try {
                url = new URL(img_link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UIDevice.openURL(context, url);
        } else {
            String img_url = (String) v.getTag(R.id.tag_img_url);
            if (!TextUtils.isEmpty(img_url)) {
                Bundle bundle = new Bundle();
                bundle.putString("img_url", img_url);
                UIDevice.showAdaptiveUI(context, MXStackActivity.class, BBCodePreviewFragment.class,
                        bundle);
            }
        }
    }
}
