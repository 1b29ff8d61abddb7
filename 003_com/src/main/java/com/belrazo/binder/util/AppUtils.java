/*
 * Helpers that start app screens and external apps, read display metrics, convert units, show
 * toasts and manage the soft keyboard. Screens open through intents carrying
 * "primary_fragment_clazz", "primary_fragment_tag" and "primary_fragment_args" extras for an
 * MXStackActivity, or "fragmentClazz" for EmbeddedContainerActivity. AndroidUtils.isTablet picks
 * the tablet or phone path. Tablet paths use a StackDialogFragment and phone paths use an
 * activity, and dismissFragment undoes both. The stack helpers act only when the given activity is
 * an MXStackActivity and do nothing for other activities.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.EmbeddedContainerActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.browser2.StackDialogFragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Misc utility methods.
 * 
 */
public class AppUtils {
    /**
     * Check to see if the keyguard is locked.
     * 
     * @param context - the context
     * @return true if locked, else false
     */
    public static final boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Checks if an activity can handle the given intent.
     * 
     * @param context
     * @param intent
     * @return true if an activity resolves the intent
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        // A null intent or context gives false instead of an exception.
        if (intent == null || context == null) {
            return false;
        }
        // resolveActivity returns the component that would handle the intent, or null when no
        // activity matches it.
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    public static int getDensityDpi(Context context) {
        // A null context gives 0, so isHighDensity and isMediumDensity are false for it.
        if (context == null) {
            return 0;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float getDensity(Context context) {
        // A null context gives 1.0, so a caller that scales by the result leaves values unchanged.
        if (context == null) {
            return 1.0f;
        }
        return context.getResources().getDisplayMetrics().density;
    }

    public static Size getScreenSize(Context context) {
        // Width and height are the full display metrics in pixels. Status bar, navigation bar and
        // keyboard are not taken off; getVisibleScreenSize does that for activities.
        Size size = new Size();

        size.width = context.getResources().getDisplayMetrics().widthPixels;
        size.height = context.getResources().getDisplayMetrics().heightPixels;

        return size;
    }

    /** Whether some activity can handle the intent. */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach, so this can be stricter than canResolveIntent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /** The length of the display diagonal in pixels. */
    public static float getScreenDiagonal(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For a 1080 x 1920 display the result is sqrt(1080² + 1920²), about 2202.9 pixels.
        return (float) Math.hypot(metrics.widthPixels, metrics.heightPixels);
    }

    /** Whether the app runs on a tablet, as AndroidUtils.isTablet tells for the application. */
    public static boolean isTabletDevice() {
        // Uses the application context, so callers need no context of their own.
        return AndroidUtils.isTablet(ApplicationDelegate.getContext());
    }

    /** The display width in pixels, as getScreenSize gives it. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * get visible screen size. ignore status bar/navigation bar/soft key board
     * 
     * @param context The Context
     * @return The visible screen size.
     */
    public static Size getVisibleScreenSize(Context context) {
        Size size = getScreenSize(context);
        // Only an Activity has a window to measure; any other context keeps the display-metric
        // size.
        if (context instanceof Activity) {
            Rect rect = new Rect();
            ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // When the visible frame reports zero height, the display-metric size from
            // getScreenSize is kept.
            if (rect.height() != 0) {
                size.height = rect.height();
                size.width = rect.width();
            }
        }

        return size;
    }

    public static boolean isHighDensity(Context context) {
        if (context == null) {
            return false;
        }
        int densityDpi = getDensityDpi(context);
        // Only dpi values from 201 to 240 count: 240 gives true, while 160 and 320 give false.
        return (densityDpi > 200) && (densityDpi <= 240);
    }

    public static boolean isMediumDensity(Context context) {
        // Only exactly 160 dpi counts as medium.
        return getDensityDpi(context) == 160;
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds rather than truncates for positive values. For
        // example, 3 dp at density 1.5 is 4.5, plus 0.5 is 5.0, so 5 px.
        return (int) (dp * scale + 0.5f);
    }

    public static float pxToDp(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dpToPx without rounding: 30 px at density 2.0 gives 15.0 dp.
        return px / scale;
    }

    public static void startStackActivity(Context context, Class<? extends MXStackActivity> clz) {
        startStackActivity(context, clz, null);
    }

    public static void startStackActivity(Context context, Class<? extends MXStackActivity> clz, Bundle args) {
        startStackActivity(context, clz, (String) null, args);
    }

    public static void startStackActivityWithFragment(Context context, Class<? extends MXStackActivity> clz,
            Class<? extends Fragment> fragmentClz, Bundle args) {
        // The fragment class is passed on by its fully qualified name, the form the string
        // overloads put into the "primary_fragment_clazz" extra.
        startStackActivity(context, clz, fragmentClz.getName(), args);
    }

    /**
     * Starts the given stack activity showing the given fragment.
     * 
     * @param context The context.
     * @param clz The stack activity class.
     * @param fragmentClazzName The first fragment clz name to show.
     * @param args The first fragment arguments.
     */
    public static void startStackActivity(Context context, Class<? extends MXStackActivity> clz,
            String fragmentClazzName, Bundle args) {
        startStackActivity(context, clz, fragmentClazzName, args, false);
    }

    public static void startStackActivity(Context context, Class<? extends MXStackActivity> clz,
            String fragmentClazzName, Bundle args, boolean showInTablet) {
        // Delegates with no fragment tag.
        startStackActivity(context, clz, fragmentClazzName, args, null, showInTablet);

    }

    /**
     * Starts the given stack activity showing the given fragment.
     * 
     * @param context The context.
     * @param clz The stack activity class.
     * @param fragmentClazzName The first fragment clz name to show.
     * @param args The first fragment arguments.
     * @param fragmentTag The first fragment tag.
     * @param showInTablet Currently unused.
     */
    public static void startStackActivity(Context context, Class<? extends MXStackActivity> clz,
            String fragmentClazzName, Bundle args, String fragmentTag, boolean showInTablet) {
        Intent intent = new Intent(context, clz);
        // Each extra is added only when present, so an empty name or tag or null args leave that
        // key out of the intent.
        if (!TextUtils.isEmpty(fragmentClazzName)) {
            intent.putExtra("primary_fragment_clazz", fragmentClazzName);
        }
        if (!TextUtils.isEmpty(fragmentTag)) {
            intent.putExtra("primary_fragment_tag", fragmentTag);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. Here it
        // is added only when the context is an Application.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * show a fragment. If in phone mode, start a new EmbeddedContainerActivity. If in tablet mode, show a new
     * StackDialogFragment
     * 
     * @param fm The fragment manager for the dialog.
     * @param context The context.
     * @param clazzName The fragment clz name to show.
     * @param args The fragment arguments.
     */
    public static void showFragment(FragmentManager fm, Context context, String clazzName, Bundle args) {
        // On a tablet the fragment is shown as a dialog through fm; on a phone fm is not used and
        // an EmbeddedContainerActivity is started instead.
        if (AndroidUtils.isTablet(context)) {
            showFragmentDialog(fm, context, clazzName, args);
        } else {
            startFragmentActivity(context, clazzName, args);
        }
    }

    public static void startStackActivityForResult(Context context, Fragment from, int requestCode,
            Class<? extends MXStackActivity> clz, String clazzName, Bundle args) {
        startStackActivityForResult(context, from, requestCode, clz, clazzName, args, null);
    }

    public static void startStackActivityForResult(Activity context, int requestCode,
            Class<? extends MXStackActivity> clz, String clazzName, Bundle args) {
        startStackActivityForResult(context, requestCode, clz, clazzName, args, null);

    }

    public static void startStackActivityForResult(Context context, Fragment from, int requestCode,
            Class<? extends MXStackActivity> clz, String clazzName, Bundle args, String tag) {
        // The context only builds the intent; the launch goes through the fragment, so from must
        // be non-null.
        Intent intent = new Intent(context, clz);
        if (!TextUtils.isEmpty(clazzName)) {
            intent.putExtra("primary_fragment_clazz", clazzName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        if (!TextUtils.isEmpty(tag)) {
            intent.putExtra("primary_fragment_tag", tag);
        }
        // Starting through the fragment delivers the result to that fragment's onActivityResult
        // with the same requestCode.
        from.startActivityForResult(intent, requestCode);

    }

    public static void startStackActivityForResult(Activity context, int requestCode,
            Class<? extends MXStackActivity> clz, String clazzName, Bundle args, String tag) {
        // A null activity returns without starting anything.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, clz);
        if (!TextUtils.isEmpty(clazzName)) {
            intent.putExtra("primary_fragment_clazz", clazzName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        if (!TextUtils.isEmpty(tag)) {
            intent.putExtra("primary_fragment_tag", tag);
        }
        context.startActivityForResult(intent, requestCode);

    }

    /**
     * dismiss the fragment.
     * 
     * In phone mode, the hosting EmbeddedContainerActivity or MXStackActivity is finished.
     * 
     * In tablet mode, the StackDialogFragment holding the fragment (parent or grandparent) is dismissed.
     * 
     * @param context The context.
     * @param fragment The fragment to dismiss.
     */
    public static void dismissFragment(Context context, Fragment fragment) {
        if (fragment == null) {
            return;
        }

        if (AndroidUtils.isTablet(context)) {
            // On tablets the fragment sits inside a StackDialogFragment. The parent is checked
            // first, then the grandparent; if neither is one, nothing is dismissed.
            Fragment gdf = fragment.getParentFragment();
            if (gdf == null) {
                return;
            }
            if (!(gdf instanceof StackDialogFragment)) {
                gdf = gdf.getParentFragment();
            }
            // dismissAllowingStateLoss still dismisses after the host state has been saved, where
            // dismiss would throw.
            if (gdf instanceof StackDialogFragment) {
                ((StackDialogFragment) gdf).dismissAllowingStateLoss();
            }
        } else {
            // On phones the hosting activity is finished only if it is one of the two container
            // types; any other host is left open.
            Activity act = fragment.getActivity();
            if (act instanceof EmbeddedContainerActivity) {
                act.finish();
            } else if (act instanceof MXStackActivity) {
                act.finish();
            }
        }

    }

    public static void startFragmentActivity(Context context, String clazzName, Bundle args) {
        // -1 tells the private overload to start the activity without asking for a result.
        startFragmentActivity(context, clazzName, args, -1);
    }

    private static void startFragmentActivity(Context context, String clazzName, Bundle args, int requestCode) {
        Intent intent = new Intent(context, EmbeddedContainerActivity.class);
        // This container reads the "fragmentClazz" key, not the "primary_fragment_clazz" key used
        // for stack activities.
        intent.putExtra("fragmentClazz", clazzName);

        if (args != null) {
            // putExtras merges the args into the intent's top-level extras instead of nesting them
            // under one key.
            intent.putExtras(args);
        }

        // Only an Activity context starts anything; with any other context the call does nothing.
        if (context instanceof Activity) {
            if (requestCode != -1) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }

    private static void showFragmentDialog(FragmentManager fm, Context context, String fragmentClazzName, Bundle args) {
        Fragment fragment = Fragment.instantiate(context, fragmentClazzName);
        if (args != null) {
            fragment.setArguments(args);
        }
        // A fragment that is already a StackDialogFragment is shown directly, and any other
        // fragment is wrapped as the top fragment of a new StackDialogFragment.
        if (fragment instanceof StackDialogFragment) {
            StackDialogFragment gdf = (StackDialogFragment) fragment;
            gdf.show(fm, null);
        } else {
            StackDialogFragment gdf = new StackDialogFragment();
            gdf.setTopFragment(fragment);
            gdf.show(fm, null);
        }
    }

    /**
     * Get the enter key event for TextView.
     * 
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int,
     *      android.view.KeyEvent)
     */
    public static boolean isEnterKeyEvent(int actionId, KeyEvent keyEvent) {
        // IME_ACTION_DONE counts as enter without looking at the key event.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            return true;
        }
        // IME_NULL if user presses enter key
        if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER
                || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            // Only the ACTION_DOWN of the Enter key counts, so one key press is reported once and
            // not again on key up.
            return false;
        }
        return true;
    }

    public static boolean hasTelephony(Context context) {
        if ((context == null)) {
            return false;
        }
        final PackageManager packageManager = context.getPackageManager();
        // With no package manager the device is treated as having no telephony.
        if (packageManager == null) {
            return false;
        }
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isAmazonDevice() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // Matches the manufacturer by case-insensitive substring, so any manufacturer name
        // containing "amazon" counts.
        if (manufacturer.toLowerCase().indexOf("amazon") != -1) {
            return true;
        }
        // A model containing the fixed substring "kfapwi" also counts, whatever the manufacturer.
        if (model.toLowerCase().indexOf("kfapwi") != -1) {
            return true;
        }
        return false;
    }

    public static void showSoftKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes through the EditText's window token; flags 0 means no extra conditions on
        // hiding.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void simulateClick(final EditText view, long delay) {
        if (view == null) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so the method must be called from a
        // thread with a looper, such as the main thread; the clicks then run on that thread after
        // delay milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A down event followed by an up event at point (0, 0) in the view's coordinates
                // makes the EditText handle a tap, each event with its own timestamp.
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            }
        }, delay);
    }

    public static void pushFragment(Activity context, Class<? extends Fragment> clz, Bundle args,
            boolean showInTablet) {
        // The fragment is created without arguments; the overload below applies args.
        Fragment f = Fragment.instantiate(context, clz.getName(), null);
        pushFragment(context, f, args, showInTablet);
    }

    public static void pushFragment(Activity context, Fragment f, Bundle args, boolean showInTablet) {
        pushFragment(context, f, args, showInTablet, null);
    }

    public static void pushFragment(Activity context, Fragment f, Bundle args, boolean showInTablet, String tag) {
        if (context == null || f == null) {
            return;
        }
        // The arguments are set before the stack check, so a null args clears any the fragment
        // had, even when nothing is pushed.
        f.setArguments(args);
        // Only an MXStackActivity has a fragment stack; for other activities the call does nothing
        // else.
        if (MXStackActivity.class.isInstance(context)) {
            MXStackActivity mxsa = (MXStackActivity) context;
            mxsa.push(f, tag);
        }
    }

    public static void popFragment(Activity context) {
        if (MXStackActivity.class.isInstance(context)) {
            MXStackActivity mxsa = (MXStackActivity) context;
            mxsa.pop();
        }
    }

    public static void finishActivity(Activity context) {
        if (MXStackActivity.class.isInstance(context)) {
            context.finish();
            // On tablets the closing animation is turned off by passing zero for both transition
            // resources.
            if (AndroidUtils.isTablet(context)) {
                context.overridePendingTransition(0, 0);
            }
        }
    }

    public static void setResultAndFinish(Activity context, int resultCode, Intent intent) {
        if (MXStackActivity.class.isInstance(context)) {
            context.setResult(resultCode, intent);
            context.finish();
            if (AndroidUtils.isTablet(context)) {
                context.overridePendingTransition(0, 0);
            }
        }
    }

    public static void setResultAndFinish2(Activity context, int resultCode, Intent intent) {
        if (MXStackActivity.class.isInstance(context)) {
            // Same as setResultAndFinish but keeps the default closing animation on tablets.
            context.setResult(resultCode, intent);
            context.finish();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSystemServiceByName(Context context, String name) {
        // The cast is unchecked; a wrong T surfaces as a ClassCastException where the caller
        // assigns the result.
        return (T) context.getSystemService(name);
    }

    public static void openUrl(Context context, URL url) {
        if (context == null || url == null) {
            return;
        }
        // UriUtils.toUri does the URL conversion; a null result stops the call without launching
        // anything.
        Uri uri = UriUtils.toUri(url);
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets any context, including the application, start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers every matching app except packages whose name contains "com.belrazo". The first
     * remaining target becomes the chooser's main intent, and the rest go in
     * EXTRA_INITIAL_INTENTS. Returns false when no target remains, so callers can report failure.
     */
    private static boolean startChooserExcludingApp(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // Flags 0 asks for every matching activity, not only those declaring CATEGORY_DEFAULT.
        List<ResolveInfo> resInfo = (context.getPackageManager()).queryIntentActivities(intent, 0);
        if (resInfo == null || resInfo.isEmpty()) {
            return false;
        }

        for (ResolveInfo info : resInfo) {
            // Each target gets its own copy of the intent, so setting the package on one does not
            // change the others or the caller's intent.
            Intent targeted = (Intent) intent.clone();
            if (TextUtils.isEmpty(info.activityInfo.packageName)
                    || info.activityInfo.packageName.contains("com.belrazo")) {
                continue;
            }
            targeted.setPackage(info.activityInfo.packageName);
            targetedShareIntents.add(targeted);
        }
        if (targetedShareIntents.isEmpty()) {
            return false;
        }
        // The first target is removed from the list so it does not appear twice once the rest are
        // added as initial intents.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[] {}));
        context.startActivity(chooserIntent);
        return true;
    }

    public static void playVideo(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri intentUri = Uri.parse(url);
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(intentUri, "video/*");
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On failure the "Failed" string resource is shown as a short toast.
        if (!startChooserExcludingApp(context, videoIntent)) {
            AppUtils.showToast(context, context.getString(R.string.Failed));
        }
    }

    public static void playAudio(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri intentUri = Uri.parse(url);
        Intent audioIntent = new Intent(Intent.ACTION_VIEW);
        audioIntent.setDataAndType(intentUri, "audio/*");
        audioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!startChooserExcludingApp(context, audioIntent)) {
            AppUtils.showToast(context, context.getString(R.string.Failed));
        }
    }

    public static void shareText(Context context, String subject, String text) {
        if (context == null) {
            return;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The share intent carries FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, while the chooser wrapping
        // it gets NEW_TASK so any context can start it.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooserIntent = Intent.createChooser(sendIntent, ApplicationDelegate.getString(R.string.Share));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);
    }

    /**
     * Private and assigned nowhere in this class, so isDebuggable always returns true.
     */
    private static boolean debuggable = true;

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void clearStack(Activity context) {
        // Pops the stack down to its root fragment; other activities are left as they are.
        if (MXStackActivity.class.isInstance(context)) {
            ((MXStackActivity) context).popToRoot();
        }
    }

    public static void showCenteredToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // Zero x and y offsets place the toast at the exact screen centre.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    public static void showCenteredToast(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            // Callers must handle null, both when there is no connectivity service and when no
            // network is active.
            return connMgr.getActiveNetworkInfo();
        } else {
            return null;
        }
    }

    public static int getSlidingPaneWidth(Context context) {
        // getDimension returns pixels, so min and the returned width are both in pixels.
        int min = (int) context.getResources().getDimension(R.dimen.left_sliding_or_pane_min_width);
        if (AndroidUtils.isPhone(context)) {
            return min;
        }
        int[] screenSize = AndroidUtils.getScreenSize();
        // With min 300 px, a first screen-size value of 1200 gives 1200 / 3 = 400. A value of 800
        // is not above 900, so the width stays 300.
        if (screenSize[0] > min * 3) {
            return screenSize[0] / 3;
        } else {
            return min;
        }
    }

}
