/*
 * Shows the recent-calls tab: a list of call logs fed by a presenter, plus empty, retry,
 * no-configuration and no-soft-phone states. The presenter is created in onCreate and receives
 * this fragment as its view once the lazy layout is built. From then on it drives the screen
 * through the CallLogsView callbacks. Incoming logs first get their peer user resolved on a
 * background task and are then merged into the adapter, which keeps them newest first and shows at
 * most 30 rows. Row taps place a call through the presenter after the audio-record permission
 * check, and a long-press context menu removes a single log.
 */
package com.belrazo.binder.ui.call.uc.logs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.LazyFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.teams.profile.TeamMemberProfileFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.call.CallManager;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallPeerHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

public class CallLogsFragment extends LazyFragment implements View.OnClickListener, AdapterView.OnItemClickListener, CallLogsView {

    private static final String TAG = CallLogsFragment.class.getSimpleName();

    private View noRecentCallsView;
    private ListView callLogList;
    private CallLogAdapter adapter;
    private CallLogActionBarView actionBarView;
    /**
     * Points at the same R.id.calllog_list view as callLogList; this reference is the one that
     * gets the adapter and the item click listener.
     */
    private ListView listView;
    private TextView pickContactView;
    private OnCallLogsListener callLogsListener;
    private View retryView;
    /**
     * User-visible hint recorded at the last lazy stop; onFragmentStartLazy compares it with the
     * current hint to decide whether to reload.
     */
    private boolean wasUserVisible;
    private CallLogsPresenter presenter;
    /**
     * Call tapped while the audio permission was not yet granted; onRequestPermissionsResult
     * places it once the grant arrives and then clears it.
     */
    private Call pendingCall;

    /**
     * When a listener is set, contact button taps hand the profile arguments to it instead of
     * opening a profile screen directly.
     */
    public static interface OnCallLogsListener {
        void showContactProfile(Bundle args);
    }

    public void setOnCallLogsListener(OnCallLogsListener listener) {
        this.callLogsListener = listener;
    }

    public static CallLogsFragment newInstance() {
        return new CallLogsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter lives from onCreate to onDestroy, across any number of lazy view creations
        // and destructions; initialize gets null because its argument type is Void.
        this.presenter = new CallLogsPresenterImpl();
        this.presenter.initialize(null);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);

        // The layout must be set before any of the findViewById calls below, or they find nothing.
        super.setContentView(R.layout.fragment_tab_call_logs);

        noRecentCallsView = findViewById(R.id.noRecentCalls);
        retryView = findViewById(R.id.retryUCCall);

        callLogList = (ListView) this.findViewById(R.id.calllog_list);
        // Registers this fragment as the context menu creator, so a long press on a row reaches
        // onCreateContextMenu.
        callLogList.setOnCreateContextMenuListener(this);

        pickContactView = (TextView) findViewById(R.id.pickAnContact);
        pickContactView.setOnClickListener(this);

        actionBarView = (CallLogActionBarView) findViewById(R.id.navigation_bar);
        actionBarView.setTitle(R.string.Recents);
        actionBarView.showLeftButtonAsImage(R.drawable.tel_contacts);
        actionBarView.showRightButtonAsImage(R.drawable.tel_keypad_top);

        // onClick below dispatches on view ids, including btn_left_image, btn_right_image,
        // btn_right_text and btn_voice_mail.
        actionBarView.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.calllog_list);
        adapter = new CallLogAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Attached last because the presenter's callbacks touch the views and the adapter found
        // above.
        this.presenter.onViewCreate(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The adapter is null until the lazy view has been created, so the menu falls back to the
        // default.
        if (adapter == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Call log = adapter.getCallLog(position);
        if (log == null) {
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }
        // Group 17 and item 100 are the values onContextItemSelected matches to remove the pressed
        // log.
        menu.add(17, 100, 0, R.string.Remove);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        switch (groupId) {
            case 17: {
                int id = item.getItemId();
                switch (id) {
                    case 100: {
                        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                        if (adapter != null) {
                            Call log = adapter.getCallLog(menuInfo.position);
                            if (this.presenter != null) {
                                this.presenter.removeCallLog(log);
                            }
                        }
                        break;
                    }
                }
            }
            break;
        }
        // Always forwards to super, even after the removal has been handled.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition goes through the adapter's getItem, which returns the Call at that
        // sorted position.
        Call call = (Call) parent.getItemAtPosition(position);

        // Check audio record permission
        if (!AndroidUtils.requestAudioRecordPermission(this.getActivity(),
                this, AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION)) {
            // Reached when the permission is not yet granted: the tap is kept here, and the result
            // handler keyed by the same request code places the call later.
            pendingCall = call;
            return;
        }

        SessionError err;
        // Any non-null SessionError from the meet preconditions ends the tap without a call.
        if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
            return;
        }

        Log.i(TAG, "navigateToPBXCall: call={}", call);
        if (this.presenter != null) {
            this.presenter.makeCall(call);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the presenter makes every later callback that checks it skip the call.
        if (null != presenter) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != presenter) {
            // The presenter stays alive here and only drops its view; the next onCreateViewLazy
            // attaches a new one.
            presenter.onViewDestroy();
        }
    }

    @Override
    protected void onFragmentStartLazy() {
        super.onFragmentStartLazy();

        // Reloads only when the hint changed since the last stop. For example, stopped while
        // hidden (false) and started while visible (true), the adapter is cleared and the
        // presenter retries; the same hint both times keeps the current list. wasUserVisible
        // starts false, so a first start while visible also reloads.
        if (this.wasUserVisible != this.getUserVisibleHint()) {
            if (this.presenter != null) {
                if (adapter != null) {
                    adapter.clear();
                }

                presenter.retry();
            }
        }
    }

    @Override
    protected void onFragmentStopLazy() {
        super.onFragmentStopLazy();
        this.wasUserVisible = this.getUserVisibleHint();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION: {
                // Only the first grant result is checked; without a grant the pending call is not
                // placed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.pendingCall != null) {
                        if (this.presenter != null) {
                            this.presenter.makeCall(this.pendingCall);
                        }
                        this.pendingCall = null;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_image) {
            Navigator.navigateToDialpad(getActivity(), null);
        } else if (id == R.id.btn_right_text) {
            if (adapter != null) {
                // The rows are cleared at once, before the presenter removes the stored logs.
                adapter.clear();
            }

            if (this.presenter != null) {
                this.presenter.removeAllCallLogs();
            }
        } else if (id == R.id.btn_left_image) {
            pickCallee();
        } else if (id == R.id.pickAnContact) {
            pickInternalCallee();
        } else if (id == R.id.btn_voice_mail) {
            leaveVoiceMessage();
        }
    }

    private void leaveVoiceMessage() {
        if (this.presenter != null) {
            this.presenter.leaveVoiceMessage();
        }
    }

    private void pickInternalCallee() {
        Navigator.selectBelrazoCallee(getContext(), this);
    }

    private void pickCallee() {
        Navigator.selectCallee(getContext(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_SELECT_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    handleContactSelected(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Only the selected number is forwarded, taken from the "selected_contact_number" extra and
     * opened in the dialpad under "contact_number".
     */
    private void handleContactSelected(Intent data) {
        if (data == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("contact_number", data.getStringExtra("selected_contact_number"));
        Navigator.navigateToDialpad(getActivity(), args);
    }

    //////////////////////////////////////////////////////////////////////
    // implement com.belrazo.binder.ui.call.uc.logs.CallLogsView
    //

    @Override
    public void showNoCallLogs() {
        // Empty state: the list is cleared and hidden, the contact-pick prompt is shown, and the
        // action bar keeps its contacts and keypad buttons.
        retryView.setVisibility(View.GONE);
        noRecentCallsView.setVisibility(View.VISIBLE);
        pickContactView.setVisibility(View.VISIBLE);
        adapter.clear();
        callLogList.setVisibility(View.GONE);

        actionBarView.showLeftButton();
        actionBarView.showRightButtonAsImage(R.drawable.tel_keypad_top);
    }

    @Override
    public void showRetry() {
        // Hides every action bar button, voice mail included, so no call can be started from here
        // while the retry view is up.
        Log.i(TAG, "showRetry");
        retryView.setVisibility(View.VISIBLE);
        noRecentCallsView.setVisibility(View.GONE);
        callLogList.setVisibility(View.GONE);
        actionBarView.hideLeftButton();
        actionBarView.hideRightButton();
        actionBarView.showVoiceMailButton(false);
    }

    @Override
    public void showBlank() {
        retryView.setVisibility(View.GONE);
        noRecentCallsView.setVisibility(View.VISIBLE);
        pickContactView.setVisibility(View.VISIBLE);
        adapter.clear();
        callLogList.setVisibility(View.GONE);

        actionBarView.showLeftButton();
        actionBarView.showRightButtonAsImage(R.drawable.tel_keypad_top);
    }

    @Override
    public void showCallLogs(final List<Call> callLogs) {
        // The list is shown straight away while peers are still being resolved; onPostExecute then
        // chooses between list and empty state once the merge is done.
        loadCallLogs(callLogs,true);
        showCallLogList();
    }

    private void showCallLogList() {
        actionBarView.showLeftButtonAsImage(R.drawable.tel_contacts);
        retryView.setVisibility(View.GONE);
        noRecentCallsView.setVisibility(View.GONE);
        callLogList.setVisibility(View.VISIBLE);

        actionBarView.showRightButtonAsImage(R.drawable.tel_keypad_top);
    }

    // Resolves the peers in the background, then merges the logs into the list
    private void loadCallLogs(final List<Call> callLogs, final boolean showLoading) {
        // onPreExecute and onPostExecute run on the main thread, doInBackground on a worker, so
        // the adapter is only changed on the main thread.
        AsyncTask<List<Call>, Void, Void> task = new AsyncTask<List<Call>, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Progress is shown only for full loads; the notify callbacks pass false.
                if (showLoading) {
                    showProgress();
                }
            }

            @Override
            protected Void doInBackground(List<Call>... params) {
                if (params != null && params.length > 0) {
                    for (Call call : params[0]) {
                        // resolvePeer writes the peer into each Call object, the same objects
                        // onPostExecute then hands to the adapter.
                        resolvePeer(call);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (adapter != null) {
                    // addCallLogs does not notify by itself, so the change notification follows
                    // here; isEmpty then reflects the merged count.
                    adapter.addCallLogs(callLogs);
                    adapter.notifyDataSetChanged();
                    if (adapter.isEmpty()) {
                        showNoCallLogs();
                    } else {
                        showCallLogList();
                    }
                }
                if (showLoading) {
                    hideProgress();
                }
            }
        };
        // Parallel execution lets overlapping loads finish in any order; the merge in addCallLogs
        // keeps the newer record of the same call whichever load finishes last.
        AsyncTaskCompat.executeParallel(task, callLogs);
    }

    @Override
    public void showWarningMessage() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getActivity());
        builder.setMessage(R.string.Msg_disconnection_from_PBX_warning);
        builder.setPositiveButton(R.string.OK, this);
        builder.setTitle(R.string.Error);
        AlertDialogFragment dlg = builder.create();
        dlg.setTargetFragment(this, 0);
        super.showDialog(dlg, "make_call_warning_dlg");
    }

    @Override
    public void showNoUCConfiguration() {
        Log.i(TAG, "showNoUCConfiguration");
        retryView.setVisibility(View.VISIBLE);
        noRecentCallsView.setVisibility(View.GONE);
        callLogList.setVisibility(View.GONE);
        actionBarView.hideLeftButton();
        actionBarView.hideRightButton();
        actionBarView.showVoiceMailButton(false);
    }

    @Override
    public void showVoiceMail(boolean visible) {
        actionBarView.showVoiceMailButton(visible);
    }

    @Override
    public void showNoSoftPhone() {
        Log.i(TAG, "showNoSoftPhone");
        retryView.setVisibility(View.GONE);
        noRecentCallsView.setVisibility(View.GONE);
        callLogList.setVisibility(View.GONE);
        actionBarView.hideLeftButton();
        actionBarView.hideRightButton();
    }

    @Override
    public void notifyItemsAdded(List<Call> calls) {
        // Null or empty lists are ignored; otherwise they are merged without a progress indicator.
        if (calls != null) {
            if (!calls.isEmpty()) {
                loadCallLogs(calls,false);
            }
        }
    }

    @Override
    public void notifyItemsUpdated(List<Call> calls) {
        if (calls != null) {
            if (!calls.isEmpty()) {
                loadCallLogs(calls,false);
            }
        }
    }

    @Override
    public void notifyItemsRemoved(List<Call> calls) {
        if (this.adapter != null) {
            // Removal matches by equals, while addCallLogs matches records of the same call by
            // isSameCall.
            this.adapter.removeCallLogs(calls);
        }
    }

    @Override
    public void navigateToPBXCall(User peer) {
        // A null peer only logs a warning; no screen is opened.
        if (peer == null) {
            Log.w(TAG, "navigateToPBXCall: no peer user");
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", peer);
        Navigator.navigateToPBXCall(getActivity(), null, args);
    }

    @Override
    public void navigateToPBXCall(String sipNumber) {
        Bundle args = new Bundle();
        args.putString("call_peer_number", sipNumber);
        Navigator.navigateToPBXCall(getContext(), null, args);
    }

    @Override
    public void setVoiceMailCount(int count) {
        // Checked because the presenter may report a count before the lazy view has been built.
        if (actionBarView != null) {
            actionBarView.setVoiceMailBadge(count);
        }
    }

    @Override
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(getContext());
    }

    /**
     * Resolves the peer user of one log off the main thread. A log with a peer user id is looked
     * up by that id, otherwise by its SIP user name. The result is stored even when the lookup
     * returns null. Logs already resolved are skipped.
     */
    private void resolvePeer(Call call) {
        if (CallPeerHelper.isPeerResolved(call)) {
            return;
        }

        User peer;
        String peerUserId = call.getPeerUserId();
        if (!TextUtils.isEmpty(peerUserId)) {
            peer = CallManager.getInstance().getUserByUserId(peerUserId);
        } else {
            peer = CallManager.getInstance().getUserByPhoneNum(call.getSipUserName());
        }

        CallPeerHelper.setPeer(call, peer);
    }

    private class CallLogAdapter extends BaseAdapter {

        /**
         * Guarded by synchronizing on the list itself; after every merge it is sorted newest
         * first.
         */
        private List<Call> callLogs;
        /**
         * Orders by createdTime, newest first: for times 2000 and 1000 it returns -1, so 2000
         * sorts ahead.
         */
        private Comparator<Call> timeComparator = new Comparator<Call>() {
            @Override
            public int compare(Call call1, Call call2) {
                long timestamp1 = call1.getCreatedTime();
                long timestamp2 = call2.getCreatedTime();
                if (timestamp1 < timestamp2) {
                    return 1;
                } else if (timestamp1 > timestamp2) {
                    return -1;
                }
                return 0;
            }
        };

        public CallLogAdapter() {
            callLogs = new ArrayList<Call>();
        }

        /**
         * Caps the visible rows at 30: with 45 stored logs only the 30 newest are shown, while the
         * rest stay in the list.
         */
        public int getCount() {
            int logSize = callLogs.size();
            return (logSize > 30 ? 30 : logSize);
        }

        /**
         * Out-of-range positions throw from ArrayList.get rather than returning null.
         */
        public Call getCallLog(int position) {
            synchronized (callLogs) {
                return callLogs.get(position);
            }
        }

        public long getItemId(int paramInt) {
            // The id is the position, so ids change whenever the list is re-sorted.
            return paramInt;
        }

        public View getView(int paramInt, View paramView,
                            ViewGroup paramViewGroup) {
            // A recycled row already carries its view holder in its tag, so only binding is
            // needed.
            View localView = paramView;
            if (localView == null) {
                localView = this.createRowView(paramViewGroup);
            }
            this.bindView(localView, paramInt);
            return localView;
        }

        public void clear() {
            synchronized (callLogs) {
                callLogs.clear();
            }
            // Notifies outside the lock; callers run on the main thread.
            this.notifyDataSetChanged();
        }

        /**
         * Merges incoming logs with the stored ones. Each incoming call is compared with every
         * stored call by isSameCall. A stored record at time 100 meets an incoming one at 200: the
         * stored one is removed and the new one added. If the incoming one is at 50 or also at
         * 100, it is dropped and the stored one kept. With no match the call is simply added.
         */
        public void addCallLogs(List<Call> calls) {
            if (calls == null) {
                return;
            }

            //remove old calls if any
            synchronized (this.callLogs) {
                for (Call call : calls) {
                    boolean removed = false;
                    boolean merged = false;
                    Iterator<Call> iter = this.callLogs.iterator();
                    while (iter.hasNext()) {
                        Call item = iter.next();
                        if (item != null && item.isSameCall(call)) {
                            removed = true;
                            if (item.getCreatedTime() < call.getCreatedTime()) {
                                iter.remove();
                                merged = true;
                            }
                        }
                    }

                    if (!removed || merged) {
                        this.callLogs.add(call);
                    }
                }
                // Sorted once after all incoming calls have been merged; the caller then notifies.
                sortCallLogs();
            }
        }

        public void removeCallLogs(List<Call> calls) {
            if (calls == null) {
                return;
            }

            synchronized (this.callLogs) {
                for (Call call : calls) {
                    Iterator<Call> iter = this.callLogs.iterator();
                    while (iter.hasNext()) {
                        Call item = iter.next();
                        if ((item != null) && (item.equals(call))) {
                            iter.remove();
                        }
                    }
                }
                // Notifies inside the lock, unlike clear.
                notifyDataSetChanged();
            }
        }

        /**
         * Fills one row: the name, or Unknown, in red for missed calls; the outgoing icon; the
         * contact button; and a second line mixing number or phone label with the call time.
         */
        private void bindView(View paramView, int paramInt) {
            Call callLog = this.getCallLog(paramInt);
            CallLogViewHolder viewHolder = (CallLogViewHolder) paramView.getTag();
            final String peerName = callLog.getDisplayName();
            if (!TextUtils.isEmpty(peerName)) {
                viewHolder.nameView.setText(peerName);
            } else
                viewHolder.nameView.setText(R.string.Unknown);

            //whether the peer name is a real name rather than a Phone#
            boolean namedUser = !PhoneNumberUtils.isGlobalPhoneNumber(peerName) && !TextUtils.isEmpty(peerName);
            String phone = callLog.getSipUserName();
            String peerUserId = callLog.getPeerUserId();
            final User linkedUser = callLog.getPeerUser();
            // The linked user is kept in the button's tag so the click handler opens the user
            // bound to this row.
            viewHolder.contactButton.setTag(linkedUser);
            viewHolder.contactButton.setVisibility(linkedUser != null ? View.VISIBLE : View.GONE);
            // A log with only a peer user id and no phone shows an empty second line with no time.
            if (!TextUtils.isEmpty(peerUserId) && TextUtils.isEmpty(phone)) {
                viewHolder.timeView.setText("");
            } else if (!TextUtils.isEmpty(phone)) {
                // The number is checked against the linked user's extension, work and mobile
                // numbers in that order. A named peer shows "number, time"; an unnamed one shows
                // the matching phone label instead of the number. With no match, only the time is
                // shown.
                if (linkedUser != null) { // true if log is linked to a user
                    // The cast relies on every linked peer user being a UserImpl.
                    UserObject uo = ((UserImpl) linkedUser).getUserObject();
                    if (StringUtils.equals(uo.getExtPhoneNum(), phone)) {
                        viewHolder.timeView.setText(String.format("%s, %s",
                                namedUser ? phone:
                                        ApplicationDelegate.getString(R.string.Phone_Ext),
                                formatCallTime(callLog.getCreatedTime())));
                    } else if (StringUtils.equals(uo.getWorkPhoneNum(), phone)) {
                        viewHolder.timeView.setText(String.format("%s, %s",
                                namedUser ? phone:
                                        ApplicationDelegate.getString(R.string.Work_phone),
                                formatCallTime(callLog.getCreatedTime())));
                    } else if (StringUtils.equals(uo.getPhoneNum(), phone)) {
                        viewHolder.timeView.setText(String.format("%s, %s",
                                namedUser ? phone:
                                        ApplicationDelegate.getString(R.string.UC_Mobile),
                                formatCallTime(callLog.getCreatedTime())));
                    } else {
                        viewHolder.timeView.setText(formatCallTime(callLog.getCreatedTime()));
                    }
                } else if (namedUser) { // the peer name is a real name, not a phone#
                    viewHolder.timeView.setText(String.format("%s, %s",
                            phone, formatCallTime(callLog.getCreatedTime())));
                } else {
                    viewHolder.timeView.setText(formatCallTime(callLog.getCreatedTime()));
                }
            }
            if (callLog.isOutgoing()) {
                viewHolder.outgoingIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space so rows stay aligned.
                viewHolder.outgoingIcon.setVisibility(View.INVISIBLE);
            }
            if (callLog.isMissedCall()) {
                viewHolder.nameView.setTextColor(Color.RED);
            } else {
                viewHolder.nameView.setTextColor(Color.BLACK);
            }
        }

        /**
         * A call from today shows only its time in 12-hour form with capital AM/PM; older calls
         * show a numeric date with the year.
         */
        private String formatCallTime(long timeStamp) {
            if (DateUtils.isToday(timeStamp)) {
                return DateUtils.formatDateTime(getContext(), timeStamp, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_CAP_AMPM);
            } else {
                return DateUtils.formatDateTime(getContext(), timeStamp, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            }
        }

        private void sortCallLogs() {
            // Locking again is allowed because Java monitors are reentrant: addCallLogs calls this
            // while already holding the same lock.
            synchronized (this.callLogs) {
                Collections.sort(this.callLogs, this.timeComparator);
            }
        }

        /**
         * Builds one row and stores its view holder in the row's tag. The contact button's click
         * listener is attached once per row and reads the user from its tag at click time.
         */
        private View createRowView(ViewGroup paramViewGroup) {
            Context localContext = paramViewGroup.getContext();
            LayoutInflater localLayoutInflater = LayoutInflater.from(localContext);
            View localView = localLayoutInflater.inflate(
                    R.layout.calllog_item, null);
            CallLogViewHolder callLogViewHolder = new CallLogViewHolder();
            callLogViewHolder.outgoingIcon = (ImageView) localView.findViewById(R.id.iv_outcall);
            callLogViewHolder.nameView = (TextView) localView
                    .findViewById(R.id.tv_contactnum);
            callLogViewHolder.timeView = (TextView) localView
                    .findViewById(R.id.tv_calltime);

            callLogViewHolder.contactButton = (ImageView)localView
                    .findViewById(R.id.iv_contact_button_type);
            callLogViewHolder.contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    User callee = (User)view.getTag();
                    if (callee != null) {
                        UserObject user = ((UserImpl)callee).getUserObject();
                        Bundle args = new Bundle();
                        EntityVO vo = new EntityVO();
                        vo.setObjectId(user.getObjectId());
                        vo.setItemId(user.getId());
                        args.putParcelable("vo", Parcels.wrap(vo));
                        // A registered listener takes priority. Otherwise a TeamMember opens the
                        // team member profile and any other user the contact profile, both under
                        // the tag "member_profile_fragment".
                        if (callLogsListener != null) {
                            callLogsListener.showContactProfile(args);
                        } else if (user instanceof TeamMember) {
                            UIDevice.showAdaptiveUI(getActivity(),
                                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                    TeamMemberProfileFragment.class.getName(),
                                    args, "member_profile_fragment");
                        } else {
                            UIDevice.showAdaptiveUI(getActivity(),
                                    Navigator.getActivity(Navigator.STACK_ACTIVITY),
                                    ContactProfileFragment.class.getName(),
                                    args, "member_profile_fragment");
                        }
                    }
                }
            });
            localView.setTag(callLogViewHolder);
            ImageRecycler.addAdapterView(this, localView);
            return localView;
        }

        @Override
        public Object getItem(int index) {
            // Lets getItemAtPosition in onItemClick return the Call itself.
            return this.getCallLog(index);
        }

        private class CallLogViewHolder {
            ImageView outgoingIcon;
            TextView nameView;
            TextView timeView;
            ImageView contactButton;
        }

    }
}
