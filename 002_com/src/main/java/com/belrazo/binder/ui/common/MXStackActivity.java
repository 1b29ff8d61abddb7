/*
 * Hosts a stack of fragments in one activity. On first creation the primary fragment's class name
 * and arguments come from the launching Intent and are pushed under a fixed tag; after recreation
 * the fragment is looked up by that tag. A back press goes first to the top fragment, then pops
 * the back stack, or finishes the activity when one entry is left. Back-stack changes reapply the
 * bar configuration and notify the new top fragment. Touches go to registered listeners, and if
 * the arguments ask for it, a touch outside a focused ClearFocusInterface view hides the soft
 * keyboard.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearFocusInterface;
import com.belrazo.common.framework.R;

import java.util.ArrayList;

/**
 * This is a base class for all MXActivity with the Stackable fragment in the body.
 *
 */
public class MXStackActivity extends MXActivity {
    /**
     * The class name is instantiated by reflection, and the arguments bundle also carries
     * EXTRA_NEED_CLEAR_FOCUS_FOR_EDITTEXT.
     */
    public static final String EXTRA_PRIMARY_FRAGMENT_CLAZZ = "primary_fragment_clazz";
    public static final String EXTRA_PRIMARY_FRAGMENT_ARGS = "primary_fragment_args";
    public static final String EXTRA_FORCE_FULLSCREEN = "force_fullscreen";
    /**
     * The tag used to push the primary fragment and to find it again after recreation.
     */
    public static final String TAG_PRIMARY_FRAGMENT = "fragment_tag_primary";
    public static final String EXTRA_NEED_CLEAR_FOCUS_FOR_EDITTEXT = "extra_need_clear_focus_for_edittext";

    /**
     * Listeners see every touch before normal dispatch, and their boolean results are ignored, so
     * they cannot consume events; remove drops only the first matching entry.
     */
    private ArrayList<MxTouchListener> touchListeners = new ArrayList<MxTouchListener>();

    public interface MxTouchListener {

        public boolean onTouchEvent(MotionEvent event);

    }

    /**
     * 判断用户触摸后是否清除焦点
     */
    private boolean isNeedClearFocusForEditText() {
        Intent intent = super.getIntent();
        if (intent != null) {
            // The flag is read from the nested arguments bundle, not from the Intent's own extras;
            // a missing Intent, bundle or key gives false. It is read again on every touch.
            Bundle args = intent.getBundleExtra(EXTRA_PRIMARY_FRAGMENT_ARGS);
            if (args != null) {
                return args.getBoolean(EXTRA_NEED_CLEAR_FOCUS_FOR_EDITTEXT,false);
            }
        }
        return false;
    }

    // 添加一个MxTouchListener
    public void registerMxTouchListener(MxTouchListener listener) {
        touchListeners.add(listener);
    }

    // 移除一个MxTouchListener
    public void unRegisterMxTouchListener(MxTouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to the inflated views; it changes
        // only for fullscreen requests on tablets.
        if (isFullScreen() && AndroidUtils.isTablet(MXStackActivity.this))
            super.setTheme(R.style.MXTheme);
        super.onCreate(savedInstanceState);

        super.setFinishOnTouchOutside(false);

        mRootView = super.getLayoutInflater().inflate(R.layout.activity_stack, null);
        super.setContentView(mRootView);

        mActionBar = (ActionBarView)super.findViewById(R.id.action_bar);

        mViewStub = (ViewStub)super.findViewById(R.id.view_stub);

        // Runs after mActionBar is assigned, because it may hide the bar.
        addPrimaryFragmentToStack(savedInstanceState);
    }

    /**
     * get the top fragment in the stack
     */
    protected Fragment getTopFragment() {
        return this.findFragmentById(R.id.layout_stack);
    }

    /**
     * pop all fragment out of stack, show the primary fragment
     */
    public void showRootView() {
        // With 4 back-stack entries pop() is called 3 times; with 0 or 1 entries nothing happens.
        int count = ((AppCompatActivity)MXStackActivity.this).getSupportFragmentManager().getBackStackEntryCount();
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                this.pop();
            }
        }
    }

    /**
     * @return whether force the window to full screen
     */
    protected boolean isFullScreen() {
        Intent intent = super.getIntent();
        if (intent != null)
            return intent.getBooleanExtra(EXTRA_FORCE_FULLSCREEN, false);
        return false;
    }

    @Override
    protected boolean isNeedSetStatusBarColor() {
        if (AndroidUtils.isTablet(MXStackActivity.this)) return false;
        return super.isNeedSetStatusBarColor();
    }

    protected void addPrimaryFragmentToStack(Bundle savedInstanceState) {
        // Stays null when the Intent has no class name, and in that case the action bar is hidden
        // below.
        Fragment primaryFragment = null;

        // add primary fragment
        if (savedInstanceState == null) {
            Intent intent = super.getIntent();
            if (intent != null) {
                String fragmentClazz = intent.getStringExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ);
                Bundle args = intent.getBundleExtra(EXTRA_PRIMARY_FRAGMENT_ARGS);
                if (!TextUtils.isEmpty(fragmentClazz)) {
                    primaryFragment = Fragment.instantiate(this, fragmentClazz, args);

                    this.push(primaryFragment, TAG_PRIMARY_FRAGMENT);
                }
            }
        } else {
            // After recreation the fragment manager has already restored its fragments, so the
            // primary fragment is only looked up, not created.
            primaryFragment = FragmentUtil.findFragmentByTag(((AppCompatActivity)MXStackActivity.this).getSupportFragmentManager(), TAG_PRIMARY_FRAGMENT);
        }

        // A null fragment also fails instanceof, so the bar is kept only for a primary fragment
        // that implements SimpleBarConfigurationFactory.
        if (!(primaryFragment instanceof SimpleBarConfigurationFactory)) {
            ((LinearLayout)mActionBar).setVisibility(View.GONE);
        }
    }

    public ActionBarView getActionBarView() {
        return mActionBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.attachConfiguration();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSystemBackStackChanged() {
        super.attachConfiguration();

        // Read after the change, so this is the new top fragment.
        Fragment fragment = ((AppCompatActivity)this).getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        if (fragment instanceof IBackStackChangedListener) {
            ((IBackStackChangedListener)fragment).onBackStackChanged();
        }
    }

    @Override
    public void onBackPressed() {
        boolean consumed = false;
        Fragment lastFragment = getTopFragment();
        if (lastFragment instanceof IBackPressedListener) {
            consumed = ((IBackPressedListener)lastFragment).onBack();
        }

        if (!consumed) { // not consumed, let system do the default back
            FragmentManager fm = super.getSupportFragmentManager();
            if (fm != null) {
                // The last entry is never popped: with 2 entries one pop leaves 1, and with 1
                // entry the activity finishes.
                if (fm.getBackStackEntryCount() > 1) {
                    fm.popBackStackImmediate();
                } else {
                    finish();
                    if (AndroidUtils.isTablet(MXStackActivity.this)) {
                        // Turns off the exit animation on tablets; it has to follow finish() to
                        // apply to this exit.
                        MXStackActivity.this.overridePendingTransition(0, 0);
                    }
                }
            }
        }
    }

    public boolean isBackOnLeft() {
        return mActionBar != null && mActionBar.isBackOnLeft();
    }

    // 触屏响应事件。
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Listeners run first on every touch, whether or not the clear-focus flag is set.
        for (MxTouchListener  listener : touchListeners) {
            listener.onTouchEvent(event);
        }

        if (isNeedClearFocusForEditText()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = ((AppCompatActivity) MXStackActivity.this).getCurrentFocus();
                if (isShouldHideInput(v, event)) {
                    AndroidUtils.hideSoftKeyboard(this, v);
                }
                return super.dispatchTouchEvent(event);
            }

            // 必不可少，否则所有的组件都不会有TouchEvent了
            if (((AppCompatActivity) MXStackActivity.this).getWindow().superDispatchTouchEvent(event)) {
                return true;
            }
            return ((AppCompatActivity) MXStackActivity.this).onTouchEvent(event);
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    // 判断触摸时是否失焦
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // Null views and views that don't implement ClearFocusInterface give false and keep their
        // focus.
        if (v != null && (v instanceof ClearFocusInterface)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Bounds are strict, so a touch exactly on an edge counts as outside: for left 100 and
            // width 200, x=150 is inside and x=300 is outside.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                // Turning focusable off drops the view's focus; making it focusable in touch mode
                // again lets a later tap focus it.
                v.setFocusable(false);
                v.setFocusableInTouchMode(true);
                return true;
            }
        }
        return false;
    }
}
