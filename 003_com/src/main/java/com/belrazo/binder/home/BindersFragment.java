/*
 * Hosts a board list (a TimelineListFragment child) and, on tablets, a conversation pane, and
 * shows the list alone, the conversation alone or both side by side. applyScreenMode is where the
 * panes are sized and shown, the drawer is locked and the conversation is told whether it is
 * expanded. onResume, switchToBinder, the expand/collapse callbacks, handleBack and the bus events
 * each pick a mode and call it. screenMode, landscapeScreenMode and singlePaneBinderOpened carry
 * the layout choice across recreation through onSaveInstanceState. Extras stored by
 * setPendingState are applied on the next onResume.
 */
package com.belrazo.binder.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.conversation.AbsConversationFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.share2.OpenInHelper;
import com.belrazo.binder.timeline.TimelineListFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.squareup.otto.Subscribe;

public class BindersFragment extends BaseFragment implements DialogStackActivity.BackPressListener, AbsConversationFragment.ExpandListener {

    private View separatorLine;

    private View leftLayout;
    private Fragment leftFragment;
    private View leftView;
    // conversation shown in the right pane
    private Fragment rightFragment;
    private View rightView;
    /**
     * Key of the board last opened in the right pane. switchToBinder compares against it to choose
     * between building a new conversation and updating the current one. The deletion event
     * compares against it to decide whether the shown board is affected.
     */
    private String binderId;

    /**
     * Last mode passed to applyScreenMode, starting at 3 (side by side); it is saved and restored
     * with the instance state.
     */
    private int screenMode = 3;
    private int[] paneSizes;
    /**
     * In portrait, true lets onResume and switchToBinder show the conversation alone (mode 2) when
     * a right fragment exists. onCollapse clears it in portrait.
     */
    private boolean singlePaneBinderOpened;
    /**
     * Mode to reapply while in landscape. Only landscape calls of applyScreenMode record it, and
     * onViewCreated resets it to 3 in portrait.
     */
    private int landscapeScreenMode;
    /**
     * Extras waiting for the next onResume; they are set by setPendingState and cleared once used.
     */
    private Bundle savedBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_binders, container, false);
        return rootView;
    }

    // 1: list only, 2: conversation only, 3: list and conversation side by side
    private void applyScreenMode(int mode) {
        // rightView is only looked up on tablets, so on phones this returns at once and screenMode
        // is left unchanged.
        if(rightView == null || leftLayout == null || leftView == null){
            return;
        }
        switch (mode) {
            case 1:
                leftView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                leftView.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.INVISIBLE);
                rightView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                rightView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                rightView.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.GONE);
                leftView.setVisibility(View.GONE);
                break;
            case 3:
                rightView.setVisibility(View.VISIBLE);
                if (separatorLine != null) separatorLine.setVisibility(View.VISIBLE);
                leftView.setVisibility(View.VISIBLE);
                // The list keeps a fixed sliding-pane width and the conversation's weight of 1
                // takes the remaining width.
                leftView.getLayoutParams().width = AppUtils.getSlidingPaneWidth(getActivity());
                ((LinearLayout.LayoutParams) rightView.getLayoutParams()).weight = 1;
                break;
            default:
                break;
        }
        ((MainActivity) getActivity()).setDrawerLocked(mode == 2);
        if (rightFragment != null) ((AbsConversationFragment) rightFragment).setExpanded(mode == 2);
        // Only landscape choices are remembered, so portrait changes don't replace the mode
        // restored when the device turns back to landscape.
        if (AndroidUtils.isLandscape(getActivity())) landscapeScreenMode = mode;
        screenMode = mode;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paneSizes = AndroidUtils.getScreenSize();
        leftLayout = rootView.findViewById(R.id.left_layout);
        leftView = rootView.findViewById(R.id.left_fragment);
        separatorLine = rootView.findViewById(R.id.separate_line);

        if (savedInstanceState != null) {
            singlePaneBinderOpened = savedInstanceState.getBoolean("IsBinderOpenedInSinglePane");
            binderId = savedInstanceState.getString("LastBinderId");
            landscapeScreenMode = savedInstanceState.getInt("ScreenModeInLandscape", 3);
            screenMode = savedInstanceState.getInt("LastScreenMode", 3);
        }
        // In portrait the landscape mode falls back to 3, so rotating back starts side by side. In
        // landscape the list width is set here, before onResume applies a mode.
        if (!AndroidUtils.isLandscape(getActivity())) {
            landscapeScreenMode = 3;
        } else {
            leftView.getLayoutParams().width = AppUtils.getSlidingPaneWidth(getActivity());
        }
        if (AndroidUtils.isTablet(getActivity())) {
            rightView = rootView.findViewById(R.id.right_fragment);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = super.getChildFragmentManager();
        // On first creation the list is added. After recreation the children are looked up by
        // container id, and a restored conversation gets this fragment as its expand listener
        // again.
        if (savedInstanceState == null && leftFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            leftFragment = new TimelineListFragment();
            ft.add(R.id.left_fragment, leftFragment);
            ft.commit();
        } else {
            leftFragment = FragmentUtils.findFragment(fm, R.id.left_fragment);
            if (AndroidUtils.isTablet(getActivity())) {
                rightFragment = FragmentUtils.findFragment(fm, R.id.right_fragment);
                if (rightFragment != null) ((AbsConversationFragment) rightFragment).setExpandListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LastBinderId", binderId);
        outState.putBoolean("IsBinderOpenedInSinglePane", singlePaneBinderOpened);
        outState.putInt("ScreenModeInLandscape", landscapeScreenMode);
        outState.putInt("LastScreenMode", screenMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * On tablets, event code 54 or 59 dismisses the progress HUD that openBinder shows.
     */
    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        switch (event.getCode()) {
            case 54:
            case 59:
                Log.d("BoardViewEvent", "Action_onAllFeedsLoaded");
                if (AndroidUtils.isTablet(getActivity())) ProgressHud.dismiss2();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a landscape resume with no pending extras and no conversation yet, the list's
        // selected board is handed to openBinderIntent. If nothing is selected, the list is shown
        // alone.
        if (savedBundle == null && AndroidUtils.isLandscape(getActivity()) && rightFragment == null && leftFragment != null) {
            BoardItem3 board = ((TimelineListFragment) leftFragment).getSelectedItem();
            if (board == null) {
                applyScreenMode(1);
            } else {
                openBinderIntent(board);
            }
        }
        // Pending extras are applied once and then dropped, so later resumes don't reopen the same
        // binder.
        if (savedBundle != null) {
            switchToBinder(savedBundle.getString("@BELRAZO_BINDER_TARGET_BINDER_ID@"), savedBundle);
            savedBundle = null;
        }

        // Landscape reapplies the remembered mode and marks a binder as opened. Portrait shows the
        // conversation alone only if one exists and was opened, and otherwise shows the list.
        if (AndroidUtils.isLandscape(getActivity())) {
            applyScreenMode(landscapeScreenMode);
            singlePaneBinderOpened = true;
        } else {
            if (rightFragment != null && singlePaneBinderOpened) {
                applyScreenMode(2);
            } else {
                applyScreenMode(1);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the conversation only on tablets, where it is a child of this
        // fragment.
        if (AndroidUtils.isTablet(getActivity()) && rightFragment != null) {
            rightFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openBinderIntent(BoardItem3 board) {
        if (board == null) {
            return;
        }
        // No pane is opened here. The board key and a target view of 0 go to the customizer's
        // open-chat listener, and nothing happens if none is set.
        if (MXUICustomizer.getOpenChatEventListener() != null) {
            Bundle extras = new Bundle();
            extras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            MXUICustomizer.getOpenChatEventListener().intentToOpenBinder(board.getBoardKey(), extras);
        }
    }

    @Override
    public void onExpand() {
        applyScreenMode(2);
    }

    @Override
    public void onCollapse() {
        // In portrait, collapsing returns to the list and clears the opened flag. In landscape it
        // returns to side by side, which also becomes the remembered landscape mode.
        if (!AndroidUtils.isLandscape(getActivity())) {
            applyScreenMode(1);
            singlePaneBinderOpened = false;
        } else {
            applyScreenMode(3);
        }
    }

    /**
     * Copies the extras into a new Bundle for onResume to consume.
     */
    public void setPendingState(Bundle extras) {
        savedBundle = new Bundle(extras);
    }


    @Override
    public boolean handleBack() {
        boolean handled = false;
        if (AndroidUtils.isTablet(getActivity())) {
            if (rightFragment != null && (((AbsConversationFragment) rightFragment).getCurrentPageIndex() == 0 ||
                    ((AbsConversationFragment) rightFragment).getCurrentPageIndex() == 2)) {
                handled = ((AbsConversationFragment) rightFragment).handleBack();
            }

            if (!handled && AndroidUtils.isLandscape(getActivity()) && landscapeScreenMode == 2) {
                applyScreenMode(3);
                handled = true;
            }
            if (!handled && !AndroidUtils.isLandscape(getActivity()) && rightView != null && rightView.isShown()) {
                applyScreenMode(1);
                handled = true;
            }
        }
        return handled;
    }

    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        // The list sees every user event, even on phones, before tablet-only layout handling.
        if (leftFragment != null) {
            ((TimelineListFragment) leftFragment).handleBinderEvent(event);
        }

        if (AndroidUtils.isPhone((Context) getActivity())) return;
        switch (event.getCode()) {
            case 0:
                // In landscape with only the list shown, the layout returns to side by side and
                // the selected board is passed on to be opened.
                if (AndroidUtils.isLandscape(getActivity()) && screenMode == 1 && leftFragment != null) {
                    BoardItem3 board = ((TimelineListFragment) leftFragment).getSelectedItem();
                    landscapeScreenMode = 3;
                    applyScreenMode(3);
                    openBinderIntent(board);
                }
                break;
            case 2:
                if (!((BoardItem3) event.getPayload()).getBoardKey().equals(binderId)) return;//current selected board is deleted
                // The conversation fragment is removed and the reference cleared before the layout
                // changes, so applyScreenMode won't touch the removed fragment.
                FragmentUtils.removeFragment(getChildFragmentManager(), R.id.right_fragment);
                rightFragment = null;
                // Portrait leaves mode 2 only if the conversation was filling the screen.
                // Landscape passes another selected board on to be opened, or falls back to the
                // list alone.
                if (!AndroidUtils.isLandscape(getActivity())) {//portrait mode
                    if (screenMode == 2) {
                        applyScreenMode(1);
                    }
                } else if (AndroidUtils.isLandscape(getActivity()) && leftFragment != null) {
                    BoardItem3 board = ((TimelineListFragment) leftFragment).getSelectedItem();
                    if (board == null) {//no any other binder
                        applyScreenMode(1);
                    } else {
                        openBinderIntent(board);
                    }
                }
                break;
        }
    }

    /**
     * Shows a HUD that onBoardViewEvent dismisses. It then creates the conversation class supplied
     * by MXConversationActivity and marks the binder in the list. The arguments hold the binder id
     * plus the caller's extras, or a target view of 0 when there are none. An existing right child
     * is replaced; otherwise the new one is added.
     */
    private void openBinder(String binderId, Bundle extras) {
        ProgressHud.showNoMessage(getActivity(), false);
        rightFragment = Fragment.instantiate(getActivity(), MXConversationActivity.getFragmentClass().getName());
        (((AbsConversationFragment) rightFragment)).setExpandListener(this);
        if (leftFragment != null) ((TimelineListFragment) leftFragment).selectBinder(binderId);
        Bundle bundle = new Bundle();
        bundle.putString("@BELRAZO_BINDER_TARGET_BINDER_ID@", binderId);
        if (extras != null) {
            bundle.putAll(extras);
        } else {
            bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        }
        if (FragmentUtils.findFragment(getChildFragmentManager(), R.id.right_fragment) != null) {
            FragmentUtils.replaceFragment(getChildFragmentManager(), rightFragment, bundle, R.id.right_fragment);
        } else {
            // no conversation shown yet
            FragmentUtils.addFragment(getChildFragmentManager(), rightFragment, bundle, R.id.right_fragment);
        }
        this.binderId = binderId;
    }

    /**
     * Does nothing when extras is null or the board is in neither the contact model nor the
     * category manager. A different binder id builds a new conversation, while the same id passes
     * the extras to the current one. Afterwards the landscape mode is forced to 3 and the opened
     * flag set, so portrait shows the conversation alone if one exists.
     */
    public void switchToBinder(String binderId, Bundle extras) {
        if (extras == null) {
            Log.e("BindersFragment", "switchToView extras is null");
            return;
        }
        BoardItem3 board = UserContactModel.getInstance().getUserById(binderId);
        if (board == null) {
            board = CategoryManager.getInstance().findBinderById(binderId);
        }
        if (board == null) {
            Log.e("BindersFragment", "switchToChat, binder not loaded");
            return;
        }
        // The found board is set on the meet session state before the conversation is opened or
        // updated.
        MeetSessionState.getInstance().setBoard(board);
        if (!binderId.equals(this.binderId)) {
            openBinder(binderId, extras);
        } else {
            if (rightFragment != null) {
                ((AbsConversationFragment) rightFragment).updateWithArgs(extras);
            }
        }
        if (extras != null) {
            OpenInHelper.handleIntent(extras, (AbsConversationFragment) rightFragment, getActivity());
        }

        singlePaneBinderOpened = true;
        landscapeScreenMode = 3;
        if (AndroidUtils.isLandscape(getActivity())) {
            applyScreenMode(landscapeScreenMode);
            singlePaneBinderOpened = true;
        } else {
            if (rightFragment != null && singlePaneBinderOpened) {
                applyScreenMode(2);
            } else {
                applyScreenMode(1);
            }
        }
    }
}
