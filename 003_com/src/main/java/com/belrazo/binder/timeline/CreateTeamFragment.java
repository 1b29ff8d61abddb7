/*
 * Collects a name for a new team and forwards it to the invite screen. The Next action shows only
 * while the field holds text. configure hides Next and keeps the ActionBarView, the text watcher
 * toggles it on each edit, and onResume restores it. Submitting stores the non-empty name in
 * UserContactModel and starts MXInviteActivity. A bus message with code 225 closes the activity.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class CreateTeamFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider {

    private EditText topicInput;
    private ActionBarView actionBarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered before super.onDestroy, so events
        // arrive only between the two.
        EventBus.getInstance().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_team, container, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Back and cancel act only under a DialogStackActivity, finishing at the root and popping
        // this fragment otherwise.
        if (R.id.btn_left_text == vId) {
            FragmentActivity activity = getActivity();
            if (activity instanceof DialogStackActivity) {
                AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), topicInput);
                if (((DialogStackActivity) activity).isRootView()) {
                    AppUtils.finishActivity(getActivity());
                } else {
                    AppUtils.popFragment(activity);
                }
            }
        } else if (R.id.btn_right_text == vId) {
            submitTeam();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicInput = (EditText) view.findViewById(R.id.et_topic);

        // show the keyboard after a short delay
        topicInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the delayed task runs 500 ms later.
                if (topicInput != null) {
                    AndroidUtils.showKeyboard(ApplicationDelegate.getContext(), topicInput);
                }
            }
        }, 500);

        topicInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // show the Next button only when a name has been entered
                if (actionBarView != null) {
                    // An empty or cleared field hides Next again; any text shows it.
                    if (TextUtils.isEmpty(s)) {
                        actionBarView.hideRightButton();
                    } else {
                        actionBarView.showRightButtonAsNormal(R.string.Next);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // configure hides the right button each time it runs, so Next is shown again here when the
        // field already has text; until configure has run, actionBarView is null and nothing
        // changes.
        if (topicInput.getText().toString().length() > 0
            && actionBarView != null) {
            actionBarView.showRightButtonAsNormal(R.string.Next);
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message message2) {
        switch (message2.getWhat()) {
            // Only code 225 is handled; it finishes the hosting activity.
            case 225:
                AppUtils.finishActivity(getActivity());
                break;
            default:
                break;
        }
    }

    public static void open(Context context) {
        // Hosted by a new MXStackActivity, named by class, with no arguments.
        AppUtils.startStackActivity(context, MXStackActivity.class, CreateTeamFragment.class.getName(), null);
    }

    @Override
    public ActionBarConfig getActionBarConfig(final boolean isRoot) {
        ActionBarConfig actionBarConfig = new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // Kept so that the text watcher and onResume can later show or hide Next.
                CreateTeamFragment.this.actionBarView = actionBarView;
                actionBarView.setTitle(R.string.Create_Team);

                if (isRoot) {
                    actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                } else {
                    actionBarView.showDefaultBackButton(R.string.Back);
                }

                actionBarView.hideRightButton();
            }
        };

        return actionBarConfig;
    }

    private void submitTeam() {
        if (topicInput == null) {
            return;
        }

        String desiredUserKey = topicInput.getText().toString();
        // Empty input returns focus to the field instead of going on, matching the hidden Next
        // button.
        if (TextUtils.isEmpty(desiredUserKey)) {
            topicInput.requestFocus();
            return;
        }
        createTeam(desiredUserKey);
    }

    private void createTeam(String desiredUserKey) {
        AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), topicInput);
        // The name travels through the shared UserContactModel, not the bundle, whose only entry
        // is invite_type 13.
        UserContactModel.getInstance().setUserKey(desiredUserKey);
        Bundle argument = new Bundle();
        argument.putInt("invite_type", 13);

        AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, null, argument, true);
    }
}
