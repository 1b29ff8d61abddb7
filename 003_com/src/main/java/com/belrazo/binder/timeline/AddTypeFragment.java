/*
 * Shows an add screen with one button leading into binder creation and one opening the contacts
 * list, and closes its activity when certain bus messages arrive. It is subscribed to the event
 * bus from onCreate to onDestroy. processEvent maps message codes to finishing the activity with
 * or without a result.
 */
package com.belrazo.binder.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.contacts.ContactListHelper;
import com.belrazo.binder.contacts.PeopleListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class AddTypeFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider {

    private Button addBinderButton;

    @Override
    public ActionBarConfig getActionBarConfig(boolean fromStart) {
        // Title Add, no left button, and a right button labelled Cancel; fromStart is not
        // consulted.
        ActionBarConfig actionBarConfig = new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Add);

                actionBarView.hideLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Cancel);
            }
        };
        return actionBarConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy, so the bus stops delivering to this fragment once
        // it is destroyed.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message message2) {
        // Codes 107 and 147 finish with RESULT_OK and no data, 212 finishes without setting a
        // result, and any other code is ignored.
        switch (message2.getWhat()) {
            case 107:
            case 147:
                AppUtils.setResultAndFinish(getActivity(), Activity.RESULT_OK, null);
                break;
            case 212:
                AppUtils.finishActivity(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_type, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addBinderButton = (Button) view.findViewById(R.id.btn_add_new_binder);
        addBinderButton.setOnClickListener(this);

        // Found on each view creation and not kept in a field; both buttons route their clicks to
        // onClick.
        Button btn_open_contacts = (Button) view.findViewById(R.id.btn_open_contacts);
        btn_open_contacts.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // A click on btn_right_text finishes the activity without a result.
        if (vId == R.id.btn_right_text) {
            AppUtils.finishActivity(getActivity());
        } else if (vId == R.id.btn_add_new_binder) {
            openCreateBinder();
        } else if (vId == R.id.btn_open_contacts){
            Bundle bundle = null;
            // Opens the people list in a stack activity with no arguments, then finishes this
            // activity so it is not left on the back stack.
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, PeopleListFragment.class.getName(), bundle);
            AppUtils.finishActivity(getActivity());
        }
    }

    private void openCreateBinder() {
        // Resets the contact source before pushing CreateBinderFragment into the current activity.
        ContactListHelper.resetSource();
        CreateBinderFragment.open(getActivity());
    }
}
