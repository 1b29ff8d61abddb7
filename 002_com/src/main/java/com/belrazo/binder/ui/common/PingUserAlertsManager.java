/*
 * Decides whether to warn the current user that the people they are about to ping are out of
 * office, offline or idle, and shows that warning as a custom Snackbar. checkIfNeedShowAlert picks
 * the relevant internal members of a binder and asks the PresenceManager for their presence
 * asynchronously. Its callback filters the results by status, builds one message and hands it to
 * the nested PingAlertDialog. So that an alert is not repeated for the same presence change, each
 * alerted user's presence updatedTime is stored in a JSON user tag keyed by user id, and the same
 * JSON is mirrored into the static sCacheValue while the SDK is disconnected. PingAlertDialog
 * queues alerts for the same anchor view and uses a Handler to time dismissal and the display of
 * the next alert.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MxTag;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor.PresenceData;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.core.PresenceManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PingUserAlertsManager {
    /**
     * Key of the profile tag whose value is a JSON object mapping each user id to the last
     * presence updatedTime that was alerted, stored as a string.
     */
    private static final String PING_USER_ALERT_STATUS = "Ping_User_Alert_Status";
    private static final String TAG = "PingUserAlertsManager";
    private static final String DIALOG_TAG = "PingUserAlertsDialog";
    /**
     * Copy of the tag JSON written while the SDK is not connected; it is static, so it is shared
     * by every manager instance, and getPingUserAlertLastShowTime reads it instead of the tag
     * while disconnected.
     */
    public static String sCacheValue = "";
    private Context context;
    private View view;
    private PresenceManager presenceManager;
    /**
     * One dialog per manager, so successive checks made through the same manager share its queue
     * and Snackbar.
     */
    private PingAlertDialog alertDialog;

    public PingUserAlertsManager(Context context, View view) {
        this.context = context;
        this.view = view;
        this.presenceManager = MEPCoreManager.getInstance().getPresenceManager();
        this.alertDialog = new PingAlertDialog();
    }

    /**
     * The current user's type decides which statuses warrant an alert: internal users are only
     * told about OOO colleagues, external users also about offline and idle ones.
     */
    private void checkPresence(List<BinderMember> list, List<PresenceData> presenceDataList) {
        if (((UserObject) MyProfileInteractorImpl.getInstance().getCurrentUser()).isInternalUser()) {
            Log.d(TAG, "checkPresence: isInternalUser");
            checkOooStatus(list, presenceDataList);
        } else {
            Log.d(TAG, "checkPresence: isExternalUser");
            checkOfflineIdleOooStatus(list, presenceDataList);
        }
    }

    /**
     * Keeps OOO users whose updatedTime differs from the stored last-shown time, so a presence
     * change that was already alerted is skipped until it changes again.
     */
    private void checkOooStatus(List<BinderMember> effectMemberList, List<PresenceData> presenceDataList) {
        Log.d(TAG, "checkOOOStatus: presenceDataList:{}", presenceDataList);
        List<PresenceData> oooList = new ArrayList<>();
        for (PresenceData presenceData : presenceDataList) {
            if (isOOO(presenceData) && presenceData.updatedTime != getPingUserAlertLastShowTime(presenceData.userId)) {
                oooList.add(presenceData);
            }
        }
        Log.d(TAG, "checkOOOStatus: oooList:{}", oooList);
        if (!oooList.isEmpty()) {
            //show the alert for the collected users
            List<String> nameList = new ArrayList<>();
            // Names are resolved by matching user ids against the member list; a presence entry
            // with no matching member contributes no name.
            for (PresenceData presenceData : oooList) {
                for (BinderMember binderMember : effectMemberList) {
                    if (TextUtils.equals(binderMember.getUserId(), presenceData.userId)) {
                        nameList.add(UserNameUtil.getActorFullName(binderMember));
                    }
                }
            }
            String message = "";
            String detail = "";
            // Detail comes from the default message when index is non-negative, otherwise from the
            // custom message. Example: index 1 gives the out-of-office string; index 0 or 2 gives
            // an empty detail, so the plain ooo string is used even when a custom message exists.
            if (oooList.size() == 1) {
                if (oooList.get(0).index >= 0) {
                    detail = getDefaultOOOMessage(oooList.get(0).index);
                } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                    detail = oooList.get(0).message;
                }
                if (TextUtils.isEmpty(detail)) {
                    message = context.getString(R.string.Ping_user_alert_msg_ooo, StringUtils.join(nameList, ", "));
                } else {
                    message = context.getString(R.string.Ping_user_alert_msg_ooo_2, StringUtils.join(nameList, ", "));
                }
            } else if (oooList.size() > 1) {
                message = context.getString(R.string.Ping_user_alert_msg_more_than_one_user, StringUtils.join(nameList, ", "));
            }
            alertDialog.show(context, view, message, detail);

            // Recording the shown users only after the alert is displayed is what stops the same
            // alert from reappearing on the next check.
            updateAlertTag(oooList);
        }
    }

    private void checkOfflineIdleOooStatus(List<BinderMember> effectMemberList,
                                           List<PresenceData> presenceDataList) {
        Log.d(TAG, "checkOfflineIdleStatus: presenceDataList:{}", presenceDataList);
        List<PresenceData> oooList = new ArrayList<>();
        List<PresenceData> offlineList = new ArrayList<>();
        List<PresenceData> idleList = new ArrayList<>();
        // Each entry lands in at most one list: OOO wins through continue, and among status-300
        // entries those with hasPushNtf go to the idle list while the rest go to the offline list.
        for (PresenceData presenceData : presenceDataList) {
            if (isOOO(presenceData) && presenceData.updatedTime != getPingUserAlertLastShowTime(presenceData.userId)) {
                oooList.add(presenceData);
                continue;
            }
            if (isOffline(presenceData)) {
                // Idle entries are dropped entirely when the org idle alert setting is off; they
                // are not moved to the offline list instead.
                if (isIdle(presenceData)) {
                    if (isIdleAlertEnabled() && presenceData.updatedTime != getPingUserAlertLastShowTime(presenceData.userId)) {
                        idleList.add(presenceData);
                        Log.d(TAG, "checkOfflineIdleOooStatus:idleList userId:{} updatedTime:{}", presenceData.userId, presenceData.updatedTime);
                    }
                } else if (presenceData.updatedTime != getPingUserAlertLastShowTime(presenceData.userId)) {
                    offlineList.add(presenceData);
                    Log.d(TAG, "checkOfflineIdleOooStatus:offlineList userId:{} updatedTime:{}", presenceData.userId, presenceData.updatedTime);
                }
            }
        }
        Log.d(TAG, "checkOfflineIdleOooStatus: oooList:{}", oooList);
        Log.d(TAG, "checkOfflineIdleOooStatus: offlineList:{}", offlineList);
        Log.d(TAG, "checkOfflineIdleOooStatus: idleList:{}", idleList);
        if (!oooList.isEmpty() || !offlineList.isEmpty() || !idleList.isEmpty()) {
            //show the alert for the collected users
            List<String> nameList = new ArrayList<>();
            // Names are appended in the order OOO, offline, idle, which fixes their order in the
            // combined message.
            for (PresenceData presenceData : oooList) {
                for (BinderMember binderMember : effectMemberList) {
                    if (TextUtils.equals(binderMember.getUserId(), presenceData.userId)) {
                        nameList.add(UserNameUtil.getActorFullName(binderMember));
                    }
                }
            }
            for (PresenceData presenceData : offlineList) {
                for (BinderMember binderMember : effectMemberList) {
                    if (TextUtils.equals(binderMember.getUserId(), presenceData.userId)) {
                        nameList.add(UserNameUtil.getActorFullName(binderMember));
                    }
                }
            }
            for (PresenceData presenceData : idleList) {
                for (BinderMember binderMember : effectMemberList) {
                    if (TextUtils.equals(binderMember.getUserId(), presenceData.userId)) {
                        nameList.add(UserNameUtil.getActorFullName(binderMember));
                    }
                }
            }
            Log.d(TAG, "checkOfflineIdleOooStatus: nameList:{}", nameList.toString());
            String message = "";
            String detail = "";
            // With a single user the idle list is checked first, then offline, then OOO; since
            // each entry sits in only one list, exactly one branch matches.
            if ((oooList.size() + offlineList.size() + idleList.size()) == 1) {
                if (idleList.size() == 1) {
                    message = context.getString(R.string.Ping_user_alert_msg_idle, StringUtils.join(nameList, ", "));
                } else if (offlineList.size() == 1) {
                    message = context.getString(R.string.Ping_user_alert_msg_offline, StringUtils.join(nameList, ", "));
                } else if (oooList.size() == 1) {
                    if (oooList.get(0).index >= 0) {
                        detail = getDefaultOOOMessage(oooList.get(0).index);
                    } else if (!TextUtils.isEmpty(oooList.get(0).message)) {
                        detail = oooList.get(0).message;
                    }
                    if (TextUtils.isEmpty(detail)) {
                        message = context.getString(R.string.Ping_user_alert_msg_ooo, StringUtils.join(nameList, ", "));
                    } else {
                        message = context.getString(R.string.Ping_user_alert_msg_ooo_2, StringUtils.join(nameList, ", "));
                    }
                }
            } else if ((oooList.size() + offlineList.size() + idleList.size()) > 1) {
                message = context.getString(R.string.Ping_user_alert_msg_more_than_one_user, StringUtils.join(nameList, ", "));
            }
            alertDialog.show(context, view, message, detail);

            // All three lists are recorded, so none of these users is alerted again for the same
            // updatedTime.
            List<PresenceData> allList = new ArrayList<>();
            allList.addAll(oooList);
            allList.addAll(offlineList);
            allList.addAll(idleList);
            updateAlertTag(allList);
        }
    }

    private boolean isIdleAlertEnabled() {
        boolean idleAlertEnabled = MEPCoreManager.getInstance().getACLManager().isIdleAlertEnable();
        Log.d(TAG, "checkOrgConfig: idleAlertEnabled: {}", idleAlertEnabled);
        return idleAlertEnabled;
    }

    /**
     * Returns the first profile tag with the alert-status key, or null when no such tag exists
     * yet.
     */
    private MxTag findAlertTag() {
        List<MxTag> tags = MyProfileInteractorImpl.getInstance().getTags();
        MxTag tag = null;
        for (MxTag t : tags) {
            if (PING_USER_ALERT_STATUS.equals(t.getKey())) {
                tag = t;
                break;
            }
        }
        return tag;
    }

    /**
     * Merges into the existing JSON rather than replacing it, so users alerted earlier keep their
     * entries; if the stored value is empty or fails to parse, a fresh object is started and the
     * earlier entries are not carried over.
     */
    private void updateAlertTag(List<PresenceData> list) {
        MxTag tag = findAlertTag();
        JSONObject json = null;
        if (tag != null && !TextUtils.isEmpty(tag.getValue())) {
            try {
                json = new JSONObject(tag.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (json == null) {
            json = new JSONObject();
        }

        try {
            for (PresenceData presenceData : list) {
                if (isOOO(presenceData)) {
                    // Times are written as strings; getPingUserAlertLastShowTime accepts both
                    // strings and longs when reading the tag back.
                    json.put(presenceData.userId, String.valueOf(presenceData.updatedTime));
                } else {
                    json.put(presenceData.userId, String.valueOf(presenceData.updatedTime));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String value = json.toString();
        Log.d(TAG, "updateUserTag, value: {}", value);
        // The tag is created on the first alert and updated afterwards; no callback is passed, so
        // the outcome of the save is not observed here.
        if (tag != null) {
            //update Tag
            MyProfileInteractorImpl.getInstance().updateUserTag(tag, value, null);
        } else {
            //create Tag
            MyProfileInteractorImpl.getInstance().createUserTag(PING_USER_ALERT_STATUS, value, null);
        }

        // While disconnected the tag may not reflect this write yet, so the value is also kept in
        // sCacheValue for later reads.
        if (SdkFactory.getBinderSdk().getConnectionState() != MxBinderSdk.ConnectionState.CONNECTED) {
            //cache
            Log.d(TAG, "updateUserTag, DISCONNECTED: sCacheValue: {}", value);
            sCacheValue = value;
        }
    }

    /**
     * Returns null when a two-member binder has a member without a user id, or when a multi-member
     * binder gets no user ids; returns an empty list when userBinder or memberList is null.
     * Callers must handle both results. Only internal users are ever included.
     */
    public static List<BinderMember> getEffectMemberForPingUserAlerts(UserBinder userBinder, List<String> userIdList, List<BinderMember> memberList) {
        List<BinderMember> effectMemberList = new ArrayList<>();
        if (userBinder != null && memberList != null) {
            // In a two-member binder the alert concerns the other member, found as the one that is
            // not the current user.
            if (memberList.size() == 2) {
                //binder with just 2 members;
                BinderMember otherMember = null;
                for (BinderMember member : memberList) {
                    if (!TextUtils.isEmpty(member.getUserId())) {
                        if (!member.isMyself()) {
                            otherMember = member;
                        }
                    } else {
                        //one of the 2 members has no user id, so just ignore;
                        return null;
                    }
                }
                if (otherMember != null && otherMember.isInternalUser()) {
                    effectMemberList.add(otherMember);
                }
            } else {
                //is a multi member binder;
                if (userIdList == null || userIdList.isEmpty()) {
                    return null;
                } else {
                    // For each requested user id the first internal member with that id is taken.
                    // Ids with no match, or only external matches, are skipped, and a duplicate id
                    // in userIdList adds the same member twice.
                    for (String userId : userIdList) {
                        for (BinderMember member : memberList) {
                            if (TextUtils.equals(userId, member.getUserId()) && member.isInternalUser()) {
                                effectMemberList.add(member);
                                break;
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "getEffectMemberForPingUserAlerts: {}", effectMemberList.toString());
        return effectMemberList;
    }

    /**
     * Only index 1 maps to a built-in text; any other index yields an empty string, which callers
     * treat as having no detail.
     */
    public static String getDefaultOOOMessage(int index) {
        String message = "";
        if (index == 1) {
            message = ApplicationDelegate.getString(R.string.Im_currently_out_of_office);
        }
        return message;
    }

    public void checkIfNeedShowAlert(UserBinder userBinder, List<String> userIdList, List<BinderMember> memberList) {
        final List<BinderMember> effectMemberList = PingUserAlertsManager.getEffectMemberForPingUserAlerts(userBinder, userIdList, memberList);
        // Presence is queried only when there is someone to check; a null result and an empty
        // result both end here.
        if (effectMemberList != null && !effectMemberList.isEmpty()) {
            presenceManager.queryList(effectMemberList, new Interactor.Callback<List<PresenceData>>() {
                @Override
                public void onCompleted(List<PresenceData> presenceDataList) {
                    // Runs in the query callback, so the alert appears whenever the presence
                    // result arrives; errors are only logged and show nothing.
                    checkPresence(effectMemberList, presenceDataList);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "checkIfNeedShowAlert mPresenceManager.queryList: errorCode {} message {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Returns 0 when nothing is stored for the user, including when the key is missing and
     * json.get throws JSONException. Example: a stored value of {"u1":"1700"} gives 1700 for u1
     * and 0 for u2.
     */
    public long getPingUserAlertLastShowTime(String userId) {
        // While disconnected and a cached value exists, the cache is the only source consulted;
        // otherwise the tag is read.
        if (SdkFactory.getBinderSdk().getConnectionState() != MxBinderSdk.ConnectionState.CONNECTED && !TextUtils.isEmpty(sCacheValue)) {
            Log.d(TAG, "getPingUserAlertLastShowTime, DISCONNECTED: sCacheValue: {}", sCacheValue);
            try {
                JSONObject json = new JSONObject(sCacheValue);
                String value = (String) json.get(userId);
                Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, value);

                return Long.parseLong(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        MxTag tag = findAlertTag();
        if (tag != null && !TextUtils.isEmpty(tag.getValue())) {
            Log.d(TAG, "getPingUserAlertLastShowTime: tag.value: {}", tag.getValue());
            try {
                JSONObject json = new JSONObject(tag.getValue());
                // The value may be a string, as written by updateAlertTag, or a long; any other
                // type is logged and falls through to return 0.
                Object value = json.get(userId);
                if (value instanceof String) {
                    return Long.parseLong((String) value);
                } else if (value instanceof Long) {
                    return (long) value;
                } else {
                    Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Status 400 is what this class treats as OOO; isOffline and isIdle both require status 300,
     * so every idle entry is also offline.
     */
    public boolean isOOO(PresenceData presenceData) {
        return presenceData.status == 400;
    }

    public boolean isOffline(PresenceData presenceData) {
        return presenceData.status == 300;
    }

    public boolean isIdle(PresenceData presenceData) {
        return presenceData.status == 300 && presenceData.hasPushNtf;
    }

    /**
     * Shows one alert at a time in a custom Snackbar; alerts for the same anchor view that arrive
     * while one is showing wait in queue.
     */
    class PingAlertDialog {
        private View anchorView;
        private boolean showing = false;
        private LinkedList<Entity> queue = new LinkedList<>();
        private Snackbar snackbar;
        TextView messageView;
        TextView detailView;
        /**
         * Message 1 dismisses the current alert and message 2 shows the next queued one; the
         * Handler is bound to the looper of the thread that constructs the dialog.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        dismissEntity();
                        break;
                    case 2:
                        showNextEntity();
                        break;
                }
            }
        };

        /**
         * Queues the entity only when a Snackbar for the same anchor is showing; otherwise it
         * displays the entity at once, reusing the Snackbar when the anchor is unchanged and
         * creating a new one when it is not.
         */
        private void showEntity(Entity entity) {
            if (snackbar != null && showing
                    && anchorView == entity.view) {
                queue.add(entity);
                Log.d(DIALOG_TAG, "showEntity: cache: {}", entity.toString());
            } else {
                Log.d(DIALOG_TAG, "showEntity: show: {}", entity.toString());
                if ((snackbar != null) && (anchorView == entity.view)) {
                    //reuse snackbar
                } else {
                    anchorView = entity.view;
                    createSnackbar(entity);
                }
                if (messageView != null && !com.belrazo.isdk.util.TextUtils.isEmpty(entity.message)) {
                    messageView.setText(entity.message);
                }
                // The detail view is hidden first and shown, quoted, only when there is detail
                // text, so stale detail from a reused Snackbar does not remain visible.
                if (detailView != null) {
                    detailView.setVisibility(View.GONE);
                    if (!com.belrazo.isdk.util.TextUtils.isEmpty(entity.detail)) {
                        detailView.setText("\"" + entity.detail + "\"");
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
                // Display time grows with message length and is capped at 5 seconds. Example: 50
                // characters gives 3.8, truncated to 3, so 3000 ms; 100 characters gives 7.3,
                // truncated to 7, so 7000 ms, capped to 5000 ms.
                long duration = (long) (entity.message.length() * 0.07 + 0.3);
                duration = Math.min(duration * 1000, 5000);
                handler.sendEmptyMessageDelayed(1, duration);
                showing = true;
                snackbar.show();
            }
        }

        /**
         * Shared by the timeout and the close button; the next queued entity is shown 600 ms
         * later.
         */
        private void dismissEntity() {
            showing = false;
            if (snackbar != null
                    && (snackbar.isShown() || showing)) {
                snackbar.dismiss();
            }
            handler.sendEmptyMessageDelayed(2, 600);
        }

        /**
         * Does nothing when the queue is empty, so the Snackbar stays dismissed until show is
         * called again.
         */
        private void showNextEntity() {
            Entity entity;
            if (queue != null
                    && !queue.isEmpty()
                    && (entity = queue.removeFirst()) != null) {
                showEntity(entity);
            }
        }

        public void show(Context context, View view, String message, String detail) {
            // Switching to a different anchor view discards the alerts queued for the old one.
            if (anchorView != null && anchorView != view) {
                queue.clear();
            }
            Entity entity = new Entity(context, view, message, detail);
            showEntity(entity);
        }

        public Snackbar createSnackbar(Entity entity) {
            Log.d(DIALOG_TAG, "createSnackbar: entity: {}", entity.toString());
            // LENGTH_INDEFINITE leaves dismissal to Handler message 1 or to the close button.
            snackbar = Snackbar.make(entity.view, entity.message, Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

            // Hides the Snackbar's built-in content and background, so only the inflated layout,
            // added later at index 0, is visible.
            snackbarLayout.getChildAt(0).setVisibility(View.GONE);

            snackbarLayout.setBackground(null);
            View rootView = LayoutInflater.from(entity.context).inflate(R.layout.layout_ping_user_alerts_dialog, null);
            messageView = (TextView) rootView.findViewById(R.id.tv_message);
            detailView = (TextView) rootView.findViewById(R.id.tv_detail);
            rootView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissEntity();
                }
            });
            // Padding is removed before the custom layout is inserted; the following cast of the
            // layout params assumes a FrameLayout-style parent, and the 60 dp bottom margin raises
            // the alert.
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(rootView, 0);
            ((FrameLayout.LayoutParams) snackbarLayout.getLayoutParams()).bottomMargin = UIDevice.dip2px(entity.context, 60.0f);

            return snackbar;
        }
    }

    /**
     * Holds one alert's context, anchor view and texts, so that it can be displayed later from the
     * queue.
     */
    class Entity {
        Context context;
        View view;
        String message;
        String detail;

        public Entity(Context context, View view, String message, String detail) {
            this.context = context;
            this.view = view;
            this.message = message;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return "Entity{" +
                    "context=" + context +
                    ", view=" + view +
                    ", message='" + message + '\'' +
                    ", detail='" + detail + '\'' +
                    '}';
        }
    }
}
