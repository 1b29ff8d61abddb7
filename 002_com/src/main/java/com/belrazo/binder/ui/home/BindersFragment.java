/*
 * Hosts a list pane and a detail pane as child fragments. The left pane holds either a timeline
 * list or a subscription list, and on tablets the right pane holds a binder view or a subscription
 * web app. A two-bit screen mode decides which panes are visible, and applyScreenMode is where
 * panes are shown or hidden, the left pane is resized and the mode is recorded. Child callbacks,
 * such as the binder view's left button and the web app's back button, change the mode, and bus
 * events remove the right pane when the binder it shows goes away. The last binder id, both
 * recorded modes and the single-pane flag are saved and restored across recreation.
 */
package com.belrazo.binder.ui.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.conversation.DefaultBinderFragment;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.timeline.TimelineListFragment;
import com.belrazo.binder.ui.timeline.subscriptions.SubscriptionListFragment;
import com.belrazo.binder.ui.timeline.subscriptions.SubscriptionListPresenter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webapp.SubscriptionAppFragment;
import com.belrazo.binder.ui.webapp.WebAppContract;
import com.belrazo.binder.ui.webapp.WebAppFragment;
import com.belrazo.binder.ui.webapp.WebAppPresenter;
import com.belrazo.core.webapp.WebAppManagerFactory;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.parceler.Parcels;

public class BindersFragment extends MXFragment implements MXActivity.IBackPressedListener,
        DefaultBinderFragment.ChatPageFragmentLeftBtnCallback, TimelineListFragment.ActionListener,
        SubscriptionListFragment.ActionListener {
    private static final String TAG = BindersFragment.class.getSimpleName();
    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String KEY_LAST_BINDER_ID = "LastBinderId";
    private static final String KEY_BINDER_ON_PANE = "IsBinderOpenedInSinglePane";
    private static final String KEY_SCREEN_MODE_IN_LANDSCAPE = "ScreenModeInLandscape";
    private static final String KEY_LAST_SCREEN_MODE = "LastScreenMode";

    // Screen mode bits; both bits set shows both panes
    private static final int MODE_SHOW_LEFT = 1;
    private static final int MODE_SHOW_RIGHT = 2;

    private Bundle bundleArgs;

    private View leftLayout;

    private View rightLayout;

    private Fragment timelineFragment;

    private SubscriptionListFragment subscriptionListFragment;

    private Fragment binderFragment;

    private SubscriptionAppFragment subscriptionAppFragment;

    private String lastBinderId;

    /**
     * Set when switchToView opens a binder, and cleared when the left button collapses the view on
     * a single-pane screen.
     */
    private boolean isBinderOpenedInSinglePane;

    /**
     * Mode last applied while in two-pane mode; onBack checks it for a right-only view that should
     * widen back to both panes.
     */
    private int screenModeInLandscape;

    /**
     * Mode most recently applied on any screen; onResume and the bus handler read it to pick the
     * web app's back button state and whether to fall back to the list.
     */
    private int lastScreenMode = MODE_SHOW_LEFT | MODE_SHOW_RIGHT;

    /**
     * The back button in the web app's action bar returns to the left pane alone.
     */
    private final WebAppFragment.ActionBarBackListener actionBarBackListener = new WebAppFragment.ActionBarBackListener() {
        @Override
        public void onBackPressed() {
            applyScreenMode(MODE_SHOW_LEFT);
        }
    };

    public static BindersFragment newInstance() {
        return new BindersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so onSubscribeEvent can run whenever the fragment
        // exists, not only while its view is showing.
        BusProvider.getInstance().register(this);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tab_binders, container, false);
        return mRootView;
    }

    /**
     * Does nothing until onViewCreated has found both layouts, and rightLayout is looked up only
     * on tablets, so on other devices no mode is applied or recorded. Left-only stretches the left
     * pane to full width, and both-panes pins it to the pane minimum width dimension so the right
     * side gets the rest. Any other value changes no visibility but still updates the drawer, the
     * left button and the recorded modes.
     */
    private void applyScreenMode(int mode) {
        if (rightLayout == null || leftLayout == null) {
            return;
        }
        switch (mode) {
            case MODE_SHOW_LEFT:
                rightLayout.setVisibility(View.GONE);
                leftLayout.setVisibility(View.VISIBLE);
                leftLayout.findViewById(R.id.left_fragment).getLayoutParams().width =
                        ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            case MODE_SHOW_RIGHT:
                rightLayout.setVisibility(View.VISIBLE);
                leftLayout.setVisibility(View.GONE);
                break;
            case MODE_SHOW_LEFT | MODE_SHOW_RIGHT:
                rightLayout.setVisibility(View.VISIBLE);
                leftLayout.setVisibility(View.VISIBLE);
                leftLayout.findViewById(R.id.left_fragment).getLayoutParams().width =
                        (int) getResources().getDimension(R.dimen.left_sliding_or_pane_min_width);
                break;
            default:
                break;
        }
        ((MainActivity) getActivity()).hideDrawLayout(mode == MODE_SHOW_RIGHT);
        if (binderFragment != null) {
            ((DefaultBinderFragment) binderFragment).setLeftBtnState(mode == MODE_SHOW_RIGHT);
        }
        // Only two-pane mode updates screenModeInLandscape, while lastScreenMode always follows;
        // applying right-only on a single-pane tablet therefore leaves screenModeInLandscape
        // unchanged.
        if (AndroidUtils.isTwoPaneMode(getActivity())) {
            screenModeInLandscape = mode;
        }
        lastScreenMode = mode;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        leftLayout = mRootView.findViewById(R.id.left_layout);

        if (savedInstanceState != null) {
            isBinderOpenedInSinglePane = savedInstanceState.getBoolean(KEY_BINDER_ON_PANE);
            lastBinderId = savedInstanceState.getString(KEY_LAST_BINDER_ID);
            // Both modes default to both panes when the saved state lacks their key.
            screenModeInLandscape = savedInstanceState.getInt(KEY_SCREEN_MODE_IN_LANDSCAPE, MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
            lastScreenMode = savedInstanceState.getInt(KEY_LAST_SCREEN_MODE, MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
        }
        // On a single-pane layout, a right-only value saved from a two-pane layout is discarded
        // and replaced with both panes.
        if (!AndroidUtils.isTwoPaneMode(getActivity())) {
            screenModeInLandscape = MODE_SHOW_LEFT | MODE_SHOW_RIGHT;
        }

        // Outside tablets rightLayout stays null, which turns applyScreenMode into a no-op.
        if (AndroidUtils.isTablet(getActivity())) {
            rightLayout = mRootView.findViewById(R.id.right_layout);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All child transactions in this class go through this manager, and children are found
        // again by container id.
        FragmentManager fm = super.getRetainedChildFragmentManager();
        // A new timeline is created only on a fresh start. After a restore, or when the view is
        // rebuilt while the field is still set, the existing children are looked up and their
        // listeners attached again, because onDestroyView clears them.
        if (savedInstanceState == null && timelineFragment == null) {
            // Create a new Fragment to be placed in the activity layout
            FragmentTransaction ft = fm.beginTransaction();
            timelineFragment = new TimelineListFragment();
            ((TimelineListFragment) timelineFragment).setActionListener(this);
            ft.add(R.id.left_fragment, timelineFragment);
            ft.commit();
        } else {
            // should be TimelineListFragment or SubscriptionListFragment
            Fragment fragment = FragmentUtil.findFragmentById(fm, R.id.left_fragment);
            if (fragment != null) {
                if (fragment instanceof TimelineListFragment) {
                    timelineFragment = fragment;
                    ((TimelineListFragment) timelineFragment).setActionListener(this);
                } else if (fragment instanceof SubscriptionListFragment) {
                    subscriptionListFragment = (SubscriptionListFragment) fragment;
                    subscriptionListFragment.setActionListener(this);
                }
            }

            if (AndroidUtils.isTablet(getActivity())) {
                // should be DefaultBinderFragment or SubscriptionAppFragment or null
                fragment = FragmentUtil.findFragmentById(fm, R.id.right_layout);
                if (fragment != null) {
                    if (fragment instanceof DefaultBinderFragment) {
                        binderFragment = fragment;
                        ((DefaultBinderFragment) binderFragment).setLeftBtnClickedListener(this);
                    } else if (fragment instanceof WebAppFragment) {
                        subscriptionAppFragment = (SubscriptionAppFragment) fragment;
                        subscriptionAppFragment.setActionBarBackListener(actionBarBackListener);
                    }
                }
            }

            // The mode follows from what is attached. In two-pane landscape, both panes are shown
            // and a right child without an attached binder view is dropped. Otherwise the right
            // pane is shown alone when its detail fragment is attached, and the list is shown
            // alone when it is not.
            if (timelineFragment != null && timelineFragment.isAdded()) {
                if (isTwoPaneLandscape()) {
                    applyScreenMode(MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
                    if (binderFragment == null || !binderFragment.isAdded()) {
                        FragmentUtil.removeFragmentById(fm, R.id.right_layout);
                    }
                } else if (binderFragment != null && binderFragment.isAdded()) {
                    applyScreenMode(MODE_SHOW_RIGHT);
                } else {
                    applyScreenMode(MODE_SHOW_LEFT);
                }
            } else if (subscriptionListFragment != null && subscriptionListFragment.isAdded()) {
                if (isTwoPaneLandscape()) {
                    applyScreenMode(MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
                    if (subscriptionAppFragment == null || !subscriptionAppFragment.isAdded()) {
                        FragmentUtil.removeFragmentById(fm, R.id.right_layout);
                    }
                } else if (subscriptionAppFragment != null && subscriptionAppFragment.isAdded()) {
                    applyScreenMode(MODE_SHOW_RIGHT);
                } else {
                    applyScreenMode(MODE_SHOW_LEFT);
                }
            } else {
                Log.w(TAG, "onActivityCreated: SHOULD NOT BE HERE!!! no added fragment");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the four values that onViewCreated restores.
        outState.putString(KEY_LAST_BINDER_ID, lastBinderId);
        outState.putBoolean(KEY_BINDER_ON_PANE, isBinderOpenedInSinglePane);
        outState.putInt(KEY_SCREEN_MODE_IN_LANDSCAPE, screenModeInLandscape);
        outState.putInt(KEY_LAST_SCREEN_MODE, lastScreenMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are detached together with the view and attached again in onActivityCreated;
        // the fragment fields and bus registration remain until onDestroy.
        if (timelineFragment != null) {
            ((TimelineListFragment) timelineFragment).setActionListener(null);
        }
        if (subscriptionListFragment != null) {
            subscriptionListFragment.setActionListener(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the web app's back button back in line with the mode recorded before pause:
        // hidden when both panes show, shown when the right pane is alone; left-only leaves it as
        // it was.
        if (subscriptionAppFragment != null && subscriptionAppFragment.isAdded()) {
            if (lastScreenMode == (MODE_SHOW_LEFT | MODE_SHOW_RIGHT)) {
                subscriptionAppFragment.hideActionBarBack();
            } else if (lastScreenMode == MODE_SHOW_RIGHT) {
                subscriptionAppFragment.showActionBarBackWithText("");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only on tablets and only once a binder view has been created.
        if (AndroidUtils.isTablet(getActivity()) && binderFragment != null) {
            binderFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hands the binder to the customizer's open-chat listener instead of showing it here; with a
     * null binder or no listener set, nothing happens. The arguments match what showBinder builds
     * when it gets no extras: the target-view value 0 and the wrapped value object.
     */
    private void openBinder(UserBinder binder) {
        if (binder == null) return;
        if (MXUICustomizer.getOpenChatEventListener() != null) {
            Bundle args = new Bundle();
            args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));

            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(binder.getBinderId(), args);
        }
    }

    @Override
    public void onLeftBtnClickedExpand() {
        applyScreenMode(MODE_SHOW_RIGHT);
    }

    @Override
    public void onLeftBtnClickedCollapse() {
        // Collapsing goes back to the list alone on single-pane screens and back to both panes in
        // two-pane mode.
        if (!AndroidUtils.isTwoPaneMode(getActivity())) {
            applyScreenMode(MODE_SHOW_LEFT);
            isBinderOpenedInSinglePane = false;
        } else {
            applyScreenMode(MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
        }
    }

    public void setBundleArgs(Bundle bundle) {
        // Keeps its own Bundle copy, so later puts into the caller's bundle are not seen here.
        bundleArgs = new Bundle(bundle);
    }

    @Override
    public boolean onBack() {
        boolean result = false;
        if (AndroidUtils.isTablet(getActivity())) {
            if (binderFragment != null
                    && (((BinderFragment) binderFragment).getCurrentTabItem() == BinderFragment.TAB_CHAT
                    || ((BinderFragment) binderFragment).getCurrentTabItem() == BinderFragment.TAB_TODO)) {
                result = ((BinderFragment) binderFragment).onBack();
            }
            if (!result && AndroidUtils.isTwoPaneMode(getActivity()) && screenModeInLandscape == MODE_SHOW_RIGHT) {
                applyScreenMode(MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
                result = true;
            }

            if (!result && !AndroidUtils.isTwoPaneMode(getActivity()) && rightLayout != null && rightLayout.isShown()) {
                applyScreenMode(MODE_SHOW_LEFT);
                result = true;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        // Phones ignore these bus events.
        if (AndroidUtils.isPhone(getActivity()))
            return;

        int action = event.getId();
        switch (action) {
            // The event source is a list of binders, and the right pane is torn down only when
            // that list contains the binder currently shown. On a single-pane screen with the
            // right pane alone, the list is then shown. In two-pane mode the timeline's first
            // binder or chat goes to openBinder, or the list is shown alone when there is none. On
            // a single-pane screen in any other mode, nothing further happens.
            case 135:
                List<UserBinder> binders = (List<UserBinder>) event.getSource();
                if (binders == null || binders.isEmpty()) {
                    break;
                }

                boolean isLastBinder = false;
                for (int i = 0; i < binders.size(); i++) {
                    UserBinder binder = binders.get(i);
                    if (binder.getBinderId().equals(lastBinderId)) {
                        isLastBinder = true;
                        break;
                    }
                }

                if (isLastBinder) {
                    FragmentUtil.removeFragmentById(super.getRetainedChildFragmentManager(), R.id.right_layout);
                    binderFragment = null;

                    if (!AndroidUtils.isTwoPaneMode(getActivity())
                            && lastScreenMode == MODE_SHOW_RIGHT) {
                        applyScreenMode(MODE_SHOW_LEFT);

                    } else {
                        if (AndroidUtils.isTwoPaneMode(getActivity())
                                && timelineFragment != null) {
                            UserBinder board = ((TimelineListFragment) timelineFragment).getFirstBinderOrChat();
                            if (board == null) {
                                applyScreenMode(MODE_SHOW_LEFT);
                            } else {
                                openBinder(board);
                            }
                        }
                    }
                }
                break;
            // Acts only when an id is remembered. It drops the right pane and the id, clears the
            // timeline selection, and falls back to the list unless both panes fit in landscape.
            // Because onItemClicked also stores a subscription app id in lastBinderId, this clears
            // whatever is in the right pane.
            case 187:
                Log.i(TAG, "onSubscribeEvent: ACTION_REMOVE_LAST_BINDER_ON_TABLET");
                if (!TextUtils.isEmpty(lastBinderId)) {
                    FragmentUtil.removeFragmentById(super.getRetainedChildFragmentManager(), R.id.right_layout);
                    binderFragment = null;
                    lastBinderId = null;
                    if (timelineFragment != null) {
                        ((TimelineListFragment) timelineFragment).clearSelection();
                    }
                    if (!isTwoPaneLandscape()) {
                        applyScreenMode(MODE_SHOW_LEFT);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new binder view on each call, marks it selected in the timeline, and replaces any
     * child in the right container or adds one to it. Extras are copied into a fresh bundle, or
     * the default target-view value is used when there are none. The wrapped value object is put
     * last, so it overwrites a same-named key from the extras.
     */
    private void showBinder(UserBinder userBinder, Bundle extra) {
        MXProgressHUD.show(getActivity(), false);
        String binderId = userBinder.getBinderId();
        binderFragment = Fragment.instantiate(getActivity(), DefaultBinderFragment.class.getName());
        ((DefaultBinderFragment) binderFragment).setLeftBtnClickedListener(this);
        if (timelineFragment != null) {
            ((TimelineListFragment) timelineFragment).setSelectedBinder(binderId);
        }

        Bundle args = new Bundle();
        if (extra != null) {
            args.putAll(extra);
        } else {
            args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        }
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);
        args.putParcelable("UserBinderVO", Parcels.wrap(vo));

        FragmentManager childFragmentManager = super.getRetainedChildFragmentManager();
        if (FragmentUtil.findFragmentById(childFragmentManager, R.id.right_layout) != null) {
            FragmentUtil.replaceFragmentById(childFragmentManager, binderFragment, args, "binder_fragment", R.id.right_layout);
        } else {
            FragmentUtil.addFragmentById(childFragmentManager, binderFragment, args, "binder_fragment", R.id.right_layout);
        }
        // Recorded after the transaction so that switchToView can recognize a repeat request for
        // the same binder.
        lastBinderId = binderId;
    }

    /**
     * Both arguments are required, and either one being null logs and returns with no change. A
     * different binder id goes through showBinder. The same id reuses the existing binder view,
     * which is then updated in place, put back by replace, or added again. Afterwards the mode is
     * both panes in two-pane mode; otherwise it is right-only when a binder view exists and
     * left-only when none does.
     */
    public void switchToView(UserBinder userBinder, Bundle extras) {
        if (extras == null) {
            Log.e(TAG, "switchToView extras is null");
            return;
        }

        if (userBinder == null) {
            Log.e(TAG, "switchToChat, binder not loaded");
            return;
        }

        String lastId = lastBinderId;
        if (!userBinder.getBinderId().equals(lastId)) {
            showBinder(userBinder, extras);

        } else if (binderFragment != null) {
            FragmentManager fm = super.getRetainedChildFragmentManager();
            Fragment f = FragmentUtil.findFragmentById(fm, R.id.right_layout);

            // The fragment's current arguments overwrite same-named keys in extras, so the wrapped
            // value object set when the view was first shown stays in place.
            extras.putAll(binderFragment.getArguments());

            if (f != null && binderFragment.isAdded()) {
                if (binderFragment != f) {
                    FragmentUtil.replaceFragmentById(fm, binderFragment, extras, "binder_fragment", R.id.right_layout);
                } else {
                    ((BinderFragment) binderFragment).updateWithArgs(extras);
                }
            } else {
                FragmentUtil.addFragmentById(fm, binderFragment, extras, "binder_fragment", R.id.right_layout);
            }
        }

        isBinderOpenedInSinglePane = true;
        // Resetting to both panes here means a later onBack in two-pane mode no longer finds a
        // right-only landscape mode.
        screenModeInLandscape = MODE_SHOW_LEFT | MODE_SHOW_RIGHT;

        if (AndroidUtils.isTwoPaneMode(getActivity())) {
            applyScreenMode(screenModeInLandscape);
            isBinderOpenedInSinglePane = true;
        } else {
            if (binderFragment != null && isBinderOpenedInSinglePane) {
                applyScreenMode(MODE_SHOW_RIGHT);
            } else {
                applyScreenMode(MODE_SHOW_LEFT);
            }
        }
    }

    @Override
    public void onItemClicked(String subscriptionAppId) {
        if (subscriptionAppFragment == null) {
            subscriptionAppFragment = new SubscriptionAppFragment();
            subscriptionAppFragment.setActionBarBackListener(actionBarBackListener);
        }

        WebAppContract.ViewData viewData =
                new WebAppContract.ViewData(true, ApplicationDelegate.getInstance()
                        .getSubscriptionAppHomeUrl(subscriptionAppId),
                        ApplicationDelegate.getString(R.string.Subscriptions), "");
        WebAppPresenter presenter =
                new WebAppPresenter(viewData,
                        WebAppManagerFactory.getInstance().getSortedSubscriptionAppManager());
        presenter.setView(subscriptionAppFragment);
        updateRightFragment(subscriptionAppFragment);

        lastBinderId = subscriptionAppId;
    }

    @Override
    public void onSwitchToTimeline() {
        Log.d(TAG, "onSwitchToTimeline...");

        if (timelineFragment == null) {
            timelineFragment = new TimelineListFragment();
        }
        ((TimelineListFragment) timelineFragment).setActionListener(this);

        updateLeftFragment(timelineFragment);
    }

    @Override
    public void onSwitchToSubscriptionList() {

        Log.d(TAG, "onSwitchToSubscriptionList...");
        if (subscriptionListFragment == null) {
            subscriptionListFragment = new SubscriptionListFragment();
            SubscriptionListPresenter presenter =
                    new SubscriptionListPresenter(
                            WebAppManagerFactory.getInstance().getSortedSubscriptionAppManager());
            presenter.setView(subscriptionListFragment);
            subscriptionListFragment.setActionListener(this);
        }

        updateLeftFragment(subscriptionListFragment);
    }

    /**
     * Replaces the left child unless the given fragment already is that child, in which case it is
     * shown again; it is added when the container is empty or the fragment is not attached. The
     * right pane is always cleared, so switching lists never leaves the previous list's detail on
     * screen. The mode then becomes both panes in two-pane landscape, and the list alone
     * elsewhere.
     */
    private void updateLeftFragment(Fragment fragment) {
        FragmentManager fm = super.getRetainedChildFragmentManager();
        Fragment f = FragmentUtil.findFragmentById(fm, R.id.left_fragment);
        if (f != null && fragment.isAdded()) {
            if (fragment != f) {
                FragmentUtil.replaceFragmentById(fm, fragment, null, null, R.id.left_fragment);
            } else {
                FragmentUtil.showFragmentWithAnimation(fm, fragment, -1);
            }
        } else {
            FragmentUtil.addFragmentById(fm, fragment, R.id.left_fragment);
        }

        FragmentUtil.removeFragmentById(fm, R.id.right_layout);

        if (isTwoPaneLandscape()) {
            applyScreenMode(MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
        } else {
            applyScreenMode(MODE_SHOW_LEFT);
        }

        Log.d(TAG, "updateLeftFragment, isTwoPaneMode: " + isTwoPaneLandscape());
    }

    /**
     * Puts the web app into the right container, using the same replace-or-show-or-add rule as the
     * left pane. In two-pane landscape both panes stay visible and the back button is hidden.
     * Elsewhere the app fills the screen with a back button, which actionBarBackListener answers
     * by returning to the list.
     */
    private void updateRightFragment(SubscriptionAppFragment fragment) {
        FragmentManager fm = super.getRetainedChildFragmentManager();
        Fragment f = FragmentUtil.findFragmentById(fm, R.id.right_layout);

        if (f != null && fragment.isAdded()) {
            if (fragment != f) {
                FragmentUtil.replaceFragmentById(fm, fragment, null, "binder_fragment", R.id.right_layout);
            } else {
                FragmentUtil.showFragmentWithAnimation(fm, fragment, -1);
            }
        } else {
            FragmentUtil.addFragmentById(fm, fragment, null, "binder_fragment", R.id.right_layout);
        }

        if (isTwoPaneLandscape()) {
            applyScreenMode(MODE_SHOW_LEFT | MODE_SHOW_RIGHT);
            fragment.hideActionBarBack();
        } else {
            applyScreenMode(MODE_SHOW_RIGHT);
            fragment.showActionBarBackWithText("");
        }

        Log.d(TAG, "updateRightFragment, isTwoPaneMode: " + isTwoPaneLandscape());
    }

    /**
     * Needs both the two-pane layout and landscape orientation. A two-pane device in portrait gets
     * false, so paths that use this check act single-pane there even though isTwoPaneMode is true.
     */
    private boolean isTwoPaneLandscape() {
        return AndroidUtils.isTwoPaneMode(getActivity())
                && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
