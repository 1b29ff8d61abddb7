/*
 * Shows how to join the current meet by phone: the session key spaced in groups of three, the
 * local attendee's owner id, and a list of dial-in numbers. onCreate reads the numbers and builds
 * the confirm callback from the meet session, so both must exist before onCreateView hands the
 * list to DialInAdapter. Tapping a number stores it and asks for confirmation. On confirm it
 * places a call whose dial string also enters the session key and owner id. An audio event from
 * MeetEventBus can close the screen together with its dialog.
 */
package com.belrazo.binder.livemeet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.board.BoardProto.BoardMember;

import java.util.ArrayList;
import java.util.List;

public class DialInFragment extends BaseFragment implements
                View.OnClickListener, AdapterView.OnItemClickListener, ActionBarProvider {
    private TextView meetIdView;

    private TextView participantIdView;

    private ListView listView;

    private MXAlertDialog.ConfirmCallback confirmDialog;

    /**
     * Set by onItemClick and read later by the confirm callback, so it always refers to the last
     * number tapped.
     */
    private BoardMember selectedNumber;

    /**
     * With a session this is either the presenter's list or an empty list replacing a null result;
     * it stays null when there is no session.
     */
    private List<BoardMember> telephonyNumbers;

    @Override
    public ActionBarConfig getActionBarConfig(final boolean isRoot) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Dial_in);
                actionBarView.hideLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no meet session, telephonyNumbers and confirmDialog stay null and no bus
        // registration happens; onCreateView checks the session again and skips the list setup.
        final LiveMeetPresenter presenter = MeetManager.getMeetSession();
        if (presenter != null) {
            presenter.logMessage("onCreate(), call getTelephonyNumbers()");
            telephonyNumbers = presenter.getAudioDialNumbers();
            if (telephonyNumbers == null) {
                presenter.logMessage("onCreate(), getTelephonyNumbers() returns null");
                telephonyNumbers = new ArrayList<BoardMember>();
            }

            MeetEventBus.register(this);
            confirmDialog = new MXAlertDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // The raw '#' is percent-encoded because inside a tel: URI it would otherwise
                    // start a fragment and cut off the rest of the dial string.
                    String pound = Uri.encode("#");
                    String meetId = presenter.getSessionKey();
                    // Dial the number, then enter the meet id and participant id after pauses
                    String destinationNumber = new StringBuilder().append(selectedNumber.getName())
                            .append(",,,").append(meetId).append(pound).append(",,")
                            .append(MeetManager.getLocalAttendee().getOwnerId()).append(pound).toString();
                    // For number 5551234, key 123456789 and owner id 42 the string is
                    // 5551234,,,123456789%23,,42%23, where each comma is a dialer pause.
                    Log.d("DialInFragment", "Call " + destinationNumber);
                    Intent callIntent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + destinationNumber));
                    // NEW_TASK is needed because the call is started from the application context
                    // rather than from an Activity.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ApplicationDelegate.getContext().startActivity(callIntent);
                }

                @Override
                public void onCancel() {
                }
            };
        }

        // The superclass runs only after the number list and callback are prepared.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        MeetEventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        // Audio event type 1796 closes this screen and its confirm dialog
        if (event.getType() == 1796) {
            // Finishes the hosting activity, then posts a dismiss for the confirm dialog tied to
            // this callback.
            getActivity().finish();
            MXAlertDialog.postDismissEvent(confirmDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dial_in, container, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        meetIdView = (TextView) rootView.findViewById(R.id.tv_meet_id);
        participantIdView = (TextView) rootView.findViewById(R.id.tv_participant_id);
        if (MeetManager.getMeetSession() == null) {
            return rootView;
        }
        // The regex appends a space after each full group of three characters, then '#' is added:
        // key 123456789 becomes "123 456 789 #", and 1234567890 becomes "123 456 789 0#".
        meetIdView.setText(MeetManager.getMeetSession().getSessionKey()
                        .replaceAll("(.{3})", "$1 ") + "#");
        participantIdView.setText(new StringBuilder()
                .append(MeetManager.getLocalAttendee().getOwnerId()).append(" #").toString());
        DialInAdapter adapter = new DialInAdapter(getActivity(), telephonyNumbers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Only the right action bar button, labelled Close in getActionBarConfig, is handled.
        if (vId == R.id.btn_right_text) {
            openDialInHelp();
        }
    }

    private void openDialInHelp() {
        // Closes the hosting activity through AppUtils; no other screen is opened here.
        AppUtils.finishActivity(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the same list the adapter displays.
        selectedNumber = telephonyNumbers.get(position);
        String appName = ApplicationDelegate.getContext().getPackageManager()
                        .getApplicationLabel(ApplicationDelegate.getContext().getApplicationInfo())
                        .toString();
        // The message is the confirm text, a newline, then Dial_return formatted with the app's
        // label.
        String message = new StringBuilder().append(getString(R.string.Dial_confirm)).append('\n')
                .append(String.format(getString(R.string.Dial_return), appName)).toString();
        // The shared callback dials selectedNumber on confirm, and cancel does nothing.
        MXAlertDialog.showConfirm(getActivity(), null, message, R.string.Dial, confirmDialog);

    }

}
