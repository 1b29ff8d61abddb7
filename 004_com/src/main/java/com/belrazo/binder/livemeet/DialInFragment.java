/*
 * Lists the meeting's dial-in numbers and, after the user confirms one, places a phone call that
 * dials it and then keys in the meeting key and participant id. onCreate reads the numbers from
 * the presenter, registers with LiveMeetEvents and builds the confirm callback. onCreateView shows
 * the key and participant id and binds the numbers through DialInAdapter. onItemClick stores the
 * chosen entry, which the callback reads when the confirm dialog is accepted, and an audio event
 * of one type closes the screen and dismisses that dialog.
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

import com.d.a.k;
import com.belrazo.protocol.Protocol;
import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.fragment.ActionBarConfig;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;

import java.util.List;

public class DialInFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ActionBarProvider {

    private TextView meetIdView;
    private TextView participantIdView;
    private ListView listView;
    /**
     * Read once in onCreate. The adapter and onItemClick index into this same list, so a position
     * maps straight to an entry.
     */
    private List<Protocol.DialInNumber> dialIns;
    private MXAlertDialog.ConfirmCallback dialListener;
    /**
     * Set by onItemClick before the confirm dialog opens and read by onConfirm, so a selection
     * always comes before a call.
     */
    private Protocol.DialInNumber selectedDialIn;

    @Override
    public ActionBarConfig getToolbarConfig(boolean isEmptyToolBar) {
        return new ActionBarConfig() {
            @Override
            public void apply(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Dial_in);
                actionBar.hideLeftButton();
                // The close action is the right text button, which onClick matches by
                // btn_right_text.
                actionBar.showRightTextButton(R.string.Close);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        dialIns = LiveMeetManager.getPresenter().getDialInNumbers();

        LiveMeetEvents.register(this);

        dialListener = new MXAlertDialog.ConfirmCallback() {

            @Override
            public void onConfirm() {
                // Uri.encode turns "#" into "%23". A raw "#" inside the tel: URI would instead
                // begin a URI fragment.
                String ending = android.net.Uri.encode("#");
                // Commas add dialing pauses before each code, and each code ends with the encoded
                // "#". For number "100", key "123" and participant "45", the command is
                // "100,,,123%23,,45%23".
                String command = selectedDialIn.getNumber() + ",,," + LiveMeetManager.getPresenter().getMeetKey() + ending + ",," + LiveMeetManager.getSession().getParticipantId() + ending;

                Log.d("DialInFragment", "Call " + command);

                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + command));
                // The call is started from the application context rather than an activity, which
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getAppContext().startActivity(intent);
            }

            @Override
            public void onCancel() {
            }

        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LiveMeetEvents.unregister(this);
        super.onDestroy();
    }

    @k
    public void onAudioEvent(LiveMeetEvents.AudioEvent event) {
        if (event.getType() == 1796) {
            getActivity().finish();
            // The dialog is looked up by the same callback object that was passed to showConfirm.
            MXAlertDialog.dismissDialog(dialListener);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dial_in, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);

        meetIdView = (TextView) rootView.findViewById(R.id.tv_meet_id);
        participantIdView = (TextView) rootView.findViewById(R.id.tv_participant_id);

        // A space is inserted after every full group of three characters, then "#" is appended.
        // The key "12345678" becomes "123 456 78#", and "123456789" becomes "123 456 789 #".
        meetIdView.setText(LiveMeetManager.getPresenter().getMeetKey().replaceAll("(.{3})", "$1 ") + '#');
        participantIdView.setText(LiveMeetManager.getSession().getParticipantId() + " #");

        DialInAdapter dialInAdapter = new DialInAdapter(getActivity(), dialIns);
        listView.setAdapter(dialInAdapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            closeFragment();
        }
    }

    private void closeFragment() {
        UiUtils.closeScreen(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedDialIn = dialIns.get(position);
        String application = AppContext.getAppContext().getPackageManager().getApplicationLabel(AppContext.getAppContext().getApplicationInfo()).toString();
        // The app's own label is formatted into the Dial_return text.
        String message = getString(R.string.Dial_confirm) + '\n' + String.format(getString(R.string.Dial_return), application);
        // Accepting the dialog, whose button is labeled Dial, runs dialListener.onConfirm with the
        // entry stored above.
        MXAlertDialog.showConfirm(getActivity(), null, message, R.string.Dial, dialListener);
    }
}
