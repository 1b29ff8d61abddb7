/*
 * Base activity for screens that stack fragments in the R.id.layout_stack container on the
 * activity back stack. While the activity is paused, it holds back dialog requests and pops, and
 * carries them out in onResume. It sends a last-active-time local broadcast on create, on resume,
 * on each touch release, and five seconds after a pause if the app has gone to the background by
 * then. attachBaseContext applies the locale and wraps the context in MXContextWrapper.
 * attachConfiguration shows or hides the action bar and the bottom bar according to the top
 * fragment. Permission results and the rationale dialog's positive click go to the shared
 * PermissionHelper.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;
import com.radaee.pdf.Global;

import java.util.HashMap;

import qiu.niorgai.StatusBarCompat;

public abstract class MXActivity extends AppCompatActivity implements MvpView, AlertDialogFragment.OnClickListener {
    private static final String TAG = MXActivity.class.getSimpleName();

    /**
     * Delay in milliseconds (5 * 1000 = 5000) between onPause and the check for whether the app
     * went to the background.
     */
    private static final int TIMEFORCHECKBACKGROUND = 5 * 1000;

    public static final int RUNNING = 1000;
    public static final int PAUSED = 1001;
    public static final int DESTROYED = 1002;

    /**
     * Framework dialog ids start at 100, so the alert, alert-action and input dialogs get 100, 101
     * and 102.
     */
    public static final int FRAMEWORK_DLG_BASE = 100;
    public static final int ALERT_DLG_ID = FRAMEWORK_DLG_BASE;
    public static final int ALERT_ACTION_DLG_ID = FRAMEWORK_DLG_BASE + 1;
    public static final int INPUT_DLG_ID = FRAMEWORK_DLG_BASE + 2;

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TITLE_RES_ID = "titleResId";
    public static final String EXTRA_FINISH_ACTIVITY = "finishActivity";
    public static final String EXTRA_HIDE_NEGIATIVE = "negativeHidden";
    public static final String EXTRA_RAW_DATA = "data";

    static {
        // Runs once when the class is loaded, before any subclass instance exists, so the internal
        // SDK is set up ahead of every onCreate.
        ApplicationDelegate.getInstance().initInternalSDK();
    }

    private Handler mHandler = new Handler();
    protected View mRootView; // the root view of current visible Fragment.
    protected ActionBarView mActionBar;
    protected ViewStub mViewStub;

    //
    // Whether this activity is paused currently.
    //
    protected boolean mIsPaused;
    //
    // Whether the top Fragment should be popped after onResume is called.
    //
    protected boolean mIsPop;

    /**
     * Dialogs requested while paused, keyed by tag; a second request with the same tag before
     * resume replaces the first, and onResume shows every entry and then clears the map.
     */
    private HashMap<String, DialogFragment> mShowingDialogs = new HashMap<>();

    /**
     * Receives both the results from onRequestPermissionsResult and the positive click of the
     * permission rationale dialog.
     */
    protected final PermissionHelper<MXActivity> mPermissionHelper = PermissionHelper.newInstance(this);

    /**
     * Interface definition for a callback to be invoked when system back button is pressed..
     */
    public interface IBackPressedListener {
        boolean onBack();
    }

    /**
     * Interface definition for a callback to be invoked when system menu button is pressed..
     */
    public interface IMenuPressedListener {
        boolean onMenu();
    }

    public interface IBackStackChangedListener {
        void onBackStackChanged();
    }


    /**
     * Forwards fragment back stack changes to the overridable onSystemBackStackChanged hook; it is
     * registered in onCreate and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    onSystemBackStackChanged();
                }
            };

    /**
     * A fragment that is a click listener receives the action-bar clicks. A fragment with a bar
     * configuration factory shows the bar with that configuration, while any other fragment
     * (including null) hides it. If the factory returns null, the bar's visibility is left
     * unchanged. The factory receives isRootView(), so the first fragment on the stack can ask for
     * a different bar.
     */
    private void attachConfiguration(Fragment fragment) {
        if (mActionBar != null && (fragment instanceof View.OnClickListener)) {
            mActionBar.setOnClickListener((View.OnClickListener) fragment);
        }

        if (fragment instanceof SimpleBarConfigurationFactory) {
            SimpleBarConfiguration barConfiguration = ((SimpleBarConfigurationFactory) fragment)
                    .getBarConfiguration(isRootView());
            if (barConfiguration != null && mActionBar != null) {
                mActionBar.setActionBarConfiguration(barConfiguration);
                ((LinearLayout) mActionBar).setVisibility(View.VISIBLE);
            }
        } else if (mActionBar != null) {
            (((LinearLayout) mActionBar)).setVisibility(View.GONE);
        }
    }

    /**
     * Only fragments offering a bottom-bar configuration touch mViewStub; for any other fragment
     * the bottom bar stays as it was.
     */
    private void attachBottomBarConfiguration(Fragment fragment) {
        if (fragment instanceof SimpleBottomBarConfigurationFactory) {
            SimpleBottomBarConfiguration bottomBarConfiguration = ((SimpleBottomBarConfigurationFactory) fragment)
                    .getBottomBarConfiguration(isRootView());
            if (bottomBarConfiguration != null) {
                bottomBarConfiguration.configure(mViewStub);
            }
        }
    }

    /**
     * Uses add rather than replace, so fragments below stay attached underneath. The tag is also
     * the back-stack entry name, which lets pop() undo this add.
     */
    private void push(Fragment frag, String tag, int containerViewId) {
        if (frag == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(containerViewId, frag, tag);

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(tag);
        ft.commit();
    }

    private void push(Fragment frag, int enter, int pop, String tag, int containerViewId) {
        if (frag == null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // With setCustomAnimations(enter, 0, 0, pop), the new fragment plays enter on push and pop
        // when its entry is popped; the fragment beneath gets no exit or pop-enter animation.
        ft.setCustomAnimations(enter, 0, 0, pop);
        ft.add(containerViewId, frag, tag);

        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * Only sends the ACTION_UPDATE_LAST_ACTIVE_TIME local broadcast; whatever receives it decides
     * what an update means.
     */
    private void startMonitor() {
        Intent intent = new Intent();
        intent.setAction(SdkIntent.ACTION_UPDATE_LAST_ACTIVE_TIME);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the application delegate is not initialized, the activity finishes and skips the rest
        // of its setup; the isFinishing check avoids calling finish twice.
        if (!ApplicationDelegate.isInitialized() && !isFinishing()) {
            finish();
            return;
        }

        // The PDF library's Global is initialized here, with debug mode off, before any subclass
        // can use it, and only when the enable_native_pdf flag is on.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf)) {
            Global.debug_mode = false;
            Global.Init(this);
        }

        // When the enable_screenshot flag is off, FLAG_SECURE keeps the window out of screenshots
        // and screen recordings.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Add onBackStackChangedListener for system backstack change.
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
        // Phones are locked to portrait unless a subclass returns true from isAutoRotate; other
        // devices keep the default orientation.
        if (AndroidUtils.isPhone(this) && !isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        startMonitor();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The status bar is tinted only after the content exists. Subclasses can opt out through
        // isNeedSetStatusBarColor or pick another color through getTargetStatusBarColor.
        if (isNeedSetStatusBarColor())
            StatusBarCompat.setStatusBarColor(this, getTargetStatusBarColor());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        if (isNeedSetStatusBarColor())
            StatusBarCompat.setStatusBarColor(this, getTargetStatusBarColor());
    }

    protected boolean isAutoRotate() {
        return false;
    }

    protected boolean isNeedSetStatusBarColor() {
        return true;
    }

    protected int getTargetStatusBarColor() {
        return OrgBranding.getInstance().getBrandingColor();
    }

    @Override
    protected void onResume() {
        // The flag is cleared before super.onResume, so pop or showDialog calls made while
        // fragments resume take effect at once instead of being queued.
        mIsPaused = false;
        super.onResume();

        // Shows the dialogs queued by showDialog during the pause; clearing the map afterwards
        // keeps them from being shown again on the next resume.
        for(String tag : mShowingDialogs.keySet()) {
            DialogFragment dialog = mShowingDialogs.get(tag);
            dialog.show(getSupportFragmentManager(), tag);
        }
        mShowingDialogs.clear();

        // However many times pop() was called during the pause, only one pop happens here, because
        // mIsPop is a single flag.
        if (mIsPop) {
            //
            // perform the pop requested while paused.
            //
            mIsPop = false;
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        }


        // Records this activity as the top one; onPause resets it to null.
        ApplicationDelegate.setTopActivity(this);

        startMonitor();
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so pop and showDialog calls made by pausing fragments are
        // deferred.
        mIsPaused = true;
        super.onPause();
        ApplicationDelegate.setTopActivity(null);

        //モニタを走らせる
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This check runs 5000 ms after the pause; if the app is in the background by
                // then, the last-active time is broadcast once more.
                if (AndroidUtils.isAppInBackground(MXActivity.this)) {
                    Log.i(TAG, "isAppInBackground == true");
                    startMonitor();
                }
            }
        }, TIMEFORCHECKBACKGROUND);

        // Hide soft keyboard
        AndroidUtils.hideSoftKeyboard(this, findViewById(android.R.id.content));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(this);
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showError(String messageString) {
        Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
    }

    /**
     * If the container is empty, topFrag is null: the action bar, if there is one, is hidden, and
     * the bottom bar is left untouched.
     */
    protected void attachConfiguration() {
        //
        // retrieve current visible fragment and attach configuration to action
        // bar and bottom bar.
        //
        Fragment topFrag = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        attachConfiguration(topFrag);

        attachBottomBarConfiguration(topFrag);
    }

    /**
     * Whether the top Fragment is the root view.
     *
     * @return true if the back stack holds at most one entry.
     */
    public boolean isRootView() {
        // With one pushed fragment, the count is 1 and the method returns true; an empty stack
        // (count 0) also counts as root, and two entries return false.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        return count <= 1;
    }

    public void push(Class<? extends Fragment> fragClass) {
        push(fragClass, null);
    }

    /**
     * @param fragClass is the class  of the Fragment.
     * @param args      is the argument of Fragment, can be null.
     */
    public void push(Class<? extends Fragment> fragClass, Bundle args) {
        String fragClassName = fragClass.getName();

        // Fragment.instantiate builds the fragment from its class name through the no-argument
        // constructor and sets args as its arguments.
        Fragment frag = Fragment.instantiate(this, fragClassName, args);
        push(frag);
    }

    public void push(Fragment frag) {
        push(frag, null);
    }

    public void push(Fragment frag, String tag) {
        push(frag, tag, R.id.layout_stack);
    }

    /**
     * @param frag  will be pushed.
     * @param enter is the resource id of enter animation
     * @param pop   is the resource id of pop animation.
     * @param tag   is Fragment tag.
     */
    public void push(Fragment frag, int enter, int pop, String tag) {
        push(frag, enter, pop, tag, R.id.layout_stack);
    }

    /**
     * These overloads add the fragment to containerViewId instead of R.id.layout_stack, but the
     * entry still goes on the activity's single back stack.
     */
    public void push(Class<? extends Fragment> fragClass, int containerViewId) {
        push(fragClass, null, containerViewId);
    }

    public void push(Class<? extends Fragment> fragClass, Bundle args, int containerViewId) {
        String fragClassName = fragClass.getName();

        Fragment frag = Fragment.instantiate(this, fragClassName, args);
        push(frag, containerViewId);
    }

    public void push(Fragment frag, int containerViewId) {
        push(frag, null, containerViewId);
    }

    /**
     * Judge the top fragment is current Fragment.
     *
     * @param fragClazz is the Fragment class.
     * @return whether top view is that Fragment.
     */
    public boolean isTopView(Class<? extends Fragment> fragClazz) {
        Fragment topFrag = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        // isInstance also matches subclasses of fragClazz; an empty container gives false.
        if (topFrag != null && fragClazz.isInstance(topFrag)) {
            return true;
        }

        return false;
    }

    /**
     * Pop up the Fragment in the top of the Fragment stack.
     */
    public void pop() {
        // While paused, the activity may already have saved its state, and FragmentManager throws
        // IllegalStateException for back-stack changes after that, so the pop is only recorded and
        // carried out in onResume.
        if (!mIsPaused) {
            mIsPop = false;
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
        } else
            mIsPop = true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mRootView is never assigned in this class, so only a subclass-set root has its drawables
        // released.
        AndroidUtils.unbindDrawables(mRootView);
        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
        MXProgressHUD.destory(this);
        Log.i(TAG, "startMonitor mHandler.removeCallbacks(mRunnable)");
    }

    public void showDialog(DialogFragment dialog, String tag) {
        // Log placeholders {} are filled with the tag and the paused flag.
        Log.i(TAG, "showDialog(), tag={}, mIsPaused={}", tag, mIsPaused);
        // While paused, the dialog is queued by tag for onResume; otherwise it is shown at once on
        // the activity's fragment manager.
        if (mIsPaused) {
            mShowingDialogs.put(tag, dialog);
        } else {
            dialog.show(super.getSupportFragmentManager(), tag);
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Only the tag "permission_rationale_dialog" is routed to the permission helper; other
        // positive clicks do nothing here unless a subclass overrides this method.
        if ("permission_rationale_dialog".equals(((DialogFragment) dialog).getTag())) {
            // Android 6.0 permission rationale dialog
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {

    }

    @Override
    public void onClickNeutral(AlertDialogFragment dialog) {

    }

    protected void onSystemBackStackChanged() {
        // Nothing will be done here. If children need to, just override it.
    }

    protected Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first, then the context is wrapped, so both inflation and
        // resources go through MXContextWrapper.
        newBase = LocaleManager.setLocale(newBase);
        super.attachBaseContext(MXContextWrapper.wrap(newBase, this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // super is called first so the framework still dispatches the result to fragments, and
        // then the helper also gets it.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every finger lift counts as user activity and refreshes the last-active time; the event
        // is still dispatched normally.
        if(ev.getAction() == MotionEvent.ACTION_UP){
            startMonitor();
        }
        return super.dispatchTouchEvent(ev);
    }
}
