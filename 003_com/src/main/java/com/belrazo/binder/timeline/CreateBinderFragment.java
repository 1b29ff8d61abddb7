/*
 * Collects a name for a new binder and passes it on to the invite screen. The name goes into the
 * shared CreateBinderModel and into the bundle for MXInviteActivity. The left action button backs
 * out by finishing or popping, depending on whether this is the root view of a
 * DialogStackActivity.
 */
package com.belrazo.binder.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class CreateBinderFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider {

    private EditText topicInput;
    private ImageButton coverButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_binder, container, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Back and cancel act only when the host is a DialogStackActivity; under any other host
        // the left button does nothing.
        if (R.id.btn_left_text == vId) {
            FragmentActivity activity = getActivity();
            if (activity instanceof DialogStackActivity) {
                AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), topicInput);
                // At the root there is nothing to pop, so the whole activity finishes; otherwise
                // only this fragment is removed.
                if (((DialogStackActivity) activity).isRootView()) {
                    AppUtils.finishActivity(getActivity());
                } else {
                    AppUtils.popFragment(activity);
                }
            }
        } else if (R.id.btn_right_text == vId) {
            submitTopic();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topicInput = (EditText) view.findViewById(R.id.et_topic);
        // show the keyboard once the input is laid out
        topicInput.post(new Runnable() {
            @Override
            public void run() {
                if (topicInput != null) {
                    AndroidUtils.showKeyboard(ApplicationDelegate.getContext(), topicInput);
                }
            }
        });
        // Looked up but not wired to a listener here.
        coverButton = (ImageButton) view.findViewById(R.id.btn_cover_placeholder);
    }

    @Override
    public ActionBarConfig getActionBarConfig(final boolean isRoot) {
        ActionBarConfig actionBarConfig = new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.New_Binder);

                // isRoot picks Cancel for the first screen and a back button when this fragment
                // sits on top of another one.
                if (isRoot) {
                    actionBarView.showLeftButtonAsNormal(R.string.Cancel);
                } else {
                    actionBarView.showDefaultBackButton(R.string.Back);
                }

                actionBarView.showRightButtonAsNormal(R.string.Next);
            }
        };
        return actionBarConfig;
    }

    public static void open(Activity activity) {
        // Pushed with no arguments onto the given activity's fragment stack.
        AppUtils.pushFragment(activity, CreateBinderFragment.class, null, true);
    }

    private void submitTopic() {
        if (topicInput == null)
            return;

        // There is no emptiness check here, so an empty field is passed on as an empty topic.
        String topic = topicInput.getText().toString();
        createBinder(topic);
    }

    private void createBinder(String topic) {
        AppUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), topicInput);
        // The model holds the name and create mode 0 for later screens; the bundle repeats the
        // topic as initial_topic and sets invite_type to 1.
        CreateBinderModel.getInstance().setBinderName(topic);
        CreateBinderModel.getInstance().setCreateMode(0);
        Bundle argument = new Bundle();
        argument.putInt("invite_type", 1);
        argument.putString("initial_topic", topic);

        // The keyboard is hidden before the invite activity starts.
        AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, null, argument, true);

    }
}
