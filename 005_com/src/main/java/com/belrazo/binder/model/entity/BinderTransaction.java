/*
 * Models a transaction entity whose values are read lazily from string properties through the
 * EntityBase getters, with some results cached in fields. The JSON in the "custom_data" property
 * is parsed once, on first demand, into a filter map, a list-view string and step groups. Step
 * groups may count the steps that getSteps loads into a sorted set. getSteps sends a RETRIEVE_LIST
 * request only while that set is empty and returns a copy of the set as it stands when the call
 * returns; the response listener fills the set. The nested classes wrap steps, step actions,
 * display status, action logs, mandatory-read attachments and step groups, each built from
 * properties or JSON.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderTransaction extends EntityBase {
    private static final String TAG = "BinderTransaction";

    /**
     * Version codes returned by getVersion: V3 when custom_data has a list view, V1 when there is
     * no card and the type is 0, and V2 otherwise.
     */
    public static final int V1 = 100;
    public static final int V2 = 200;
    public static final int V3 = 300;

    /**
     * Orders steps by order number, then by step id. The steps TreeSet uses it, so two steps with
     * equal order number and equal step id compare equal and the set keeps only one of them. If
     * either side is null the result is 0.
     */
    private final Comparator<Step> stepComparator = new Comparator<Step>() {

        @Override
        public int compare(Step lhs, Step rhs) {
            if (lhs != null && rhs != null) {
                int diff;
                int left = lhs.getOrderNumber();
                int right = rhs.getOrderNumber();
                // Example: (order 2, id 7) against (order 2, id 5) falls through to the id
                // comparison, so the step with id 5 sorts first; order 1 would sort before both.
                if (left < right) {
                    diff = -1;
                } else if (left > right) {
                    diff = 1;
                } else {
                    diff = Long.compare(lhs.getStepId(), rhs.getStepId());
                }

                return diff;
            }

            return 0;
        }
    };

    /**
     * Sorts references by ascending sequence number. getReferences and getDeletedReferences apply
     * it before returning.
     */
    private final Comparator<BinderReference> referenceComparator = new Comparator<BinderReference>() {
        @Override
        public int compare(BinderReference lhs, BinderReference rhs) {
            return Long.compare(lhs.getSequence(), rhs.getSequence());
        }
    };

    private BinderMember creator;
    private String title;
    private String subtitle;
    private String content;
    private String card;
    private String cardListView;
    private ArrayMap<String, String> filter;
    private ArrayList<StepGroup> stepGroups;
    private long expiryDate;
    private long stepTimeout;
    /**
     * Ordering and duplicate detection follow stepComparator, which reads each step's properties
     * when the step is inserted.
     */
    private final TreeSet<Step> steps = new TreeSet<>(stepComparator);
    private String binderId;
    private String callbackUrl;
    private long createdTime;
    private int status;
    /**
     * Set at the start of parseCustomData, so parsing runs at most once even when custom_data is
     * empty or malformed.
     */
    private boolean dataParsed;

    public BinderTransaction(String binderId, String transactionId) {
        super(binderId, transactionId);
        expiryDate = 0;
        stepTimeout = 0;
        createdTime = 0;
        status = 0;
        stepGroups = new ArrayList<>();
    }

    public static BinderTransaction fromBinder(@NonNull String binderId, @NonNull String transactionId) {
        return new BinderTransaction(binderId, transactionId);
    }

    private static boolean isClosedStatus(int status) {
        return status >= Constants.TransactionStatus.TRANSACTION_STATUS_COMPLETED;
    }

    private void parseCustomData() {
        // Marked before any parsing so that a failed or empty parse is not retried on every getter
        // call.
        dataParsed = true;
        final String customData = getProperty("custom_data");
        if (TextUtils.isEmpty(customData)) {
            return;
        }

        try {
            final JSONObject json = new JSONObject(customData);

            // optString yields an empty string when "listview" is missing. getVersion then does
            // not pick V3.
            cardListView = json.optString("listview");

            final JSONObject filter = json.optJSONObject("filter");
            if (filter != null) {
                JSONArray names = filter.names();
                // names() is null for an empty object, which gives an empty map here rather than a
                // null one.
                final int len = names == null ? 0 : names.length();
                this.filter = new ArrayMap<>(len);
                for (int i = 0;i < len;i ++) {
                    String name = names.optString(i);
                    // Keys with empty names are skipped. Values missing as strings become empty
                    // strings.
                    if (!TextUtils.isEmpty(name)) {
                        this.filter.put(name, filter.optString(name));
                    }
                }
            }

            final JSONArray stepGroups = json.optJSONArray("steps_groups");
            if (stepGroups != null) {
                final int len = stepGroups.length();
                this.stepGroups = new ArrayList<>(len);

                // May send the step request. StepGroup.fromJson counts steps per order number from
                // this list, so a group without req_assignees counts zero if steps are not loaded
                // yet.
                final List<Step> steps = getSteps();
                for (int i = 0;i < len;i ++) {
                    this.stepGroups.add(StepGroup.fromJson(stepGroups.getJSONObject(i), steps));
                }
            }
        } catch (Exception e) {
            // Fields assigned before the failure, such as cardListView, the filter or some step
            // groups, stay set. Since dataParsed is already true, the parse is not attempted
            // again.
            Log.w(TAG, "Malformed custom_data={}", customData);
        }
    }

    public int getType() {
        return getPropertyIntValue("type");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isAllowDeclineOption() {
        return getPropertyBoolValue("allow_decline_option");
    }

    public final BinderMember getCreator() {
        // The creator is cached once the property is non-empty. While it is empty, null is
        // returned and the property is read again on the next call.
        if (creator == null) {
            String creatorId = super.getProperty("creator");
            if (!TextUtils.isEmpty(creatorId)) {
                creator = new BinderMember(mObjectId, creatorId);
            }
        }
        return creator;
    }

    public final String getTitle() {
        // Only a non-empty title is cached. Empty values are looked up again on each call, and the
        // same holds for subtitle, card, content and callback URL below.
        if (TextUtils.isEmpty(title)) {
            title = getProperty("title");
        }
        return title;
    }

    public final String getSubtitle() {
        if (TextUtils.isEmpty(subtitle)) {
            subtitle = getProperty("sub_title");
        }
        return subtitle;
    }

    public final String getTemplateName() {
        return getProperty("template_name");
    }

    public final String getTemplateDescription() {
        return getProperty("template_description");
    }

    public final boolean isTemplate() {
        return getPropertyBoolValue("is_template");
    }

    public final String getCard() {
        if (TextUtils.isEmpty(card)) {
            card = getProperty("card");
        }

        return card;
    }

    public final String getContent() {
        if (TextUtils.isEmpty(content)) {
            content = getProperty("content");
        }
        return content;
    }

    public final long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public String getSubType() {
        return getProperty("sub_type");
    }

    @NonNull
    public final List<BinderReference> getReferences() {
        // Builds a new list on every call from the ids in "transaction_references".
        final List<BinderReference> references = new ArrayList<>();
        ArrayList<String> refIds = super.getPropertyStringArrayValue("transaction_references");
        if (refIds != null) {
            for (String refId : refIds) {
                final BinderReference reference = new BinderReference(mObjectId, refId);
                // For any nonzero type, every reference is kept without checking its files.
                if (getType() != 0) {
                    references.add(reference);
                    continue;
                }

                final List<EntityBase> files = reference.getFiles();

                // For type 0, skip references whose original file was deleted or that have no files.
                if (reference.isOriginalFileDeleted() || files == null || files.isEmpty()) {
                    continue;
                }

                references.add(reference);
            }
        }

        // Sorted ascending by sequence, whatever order the ids were stored in.
        Collections.sort(references, referenceComparator);

        return references;
    }

    @NonNull
    public final List<BinderReference> getDeletedReferences() {
        final List<BinderReference> deletedRefs = new ArrayList<>();
        ArrayList<String> refIds = super.getPropertyStringArrayValue("deleted_transaction_references");
        if (refIds != null) {
            for (String refId : refIds) {
                deletedRefs.add(new BinderReference(mObjectId, refId));
            }
        }
        Collections.sort(deletedRefs, referenceComparator);
        return deletedRefs;
    }

    @NonNull
    public final List<MandatoryReadAttachment> getMandatoryReadAttachments(@NonNull final Step step, @NonNull StepAction action) {
        // This immutable empty list is returned on every early exit, so callers must not add to
        // the result.
        final List<MandatoryReadAttachment> attachments = Collections.emptyList();
        // An action that carries an explicit primary flag set to false gets no attachments. An
        // action without the flag is treated like a primary one.
        if (action.hasPrimaryFlag && !action.mIsPrimary) {
            return attachments;
        }

        final List<BinderReference> references = getReferences();
        // Mandatory entries are matched against the filtered references, so attachments whose
        // reference getReferences dropped are never returned.
        if (CollectionUtil.isEmpty(references)) {
            return attachments;
        }

        final String customData = getProperty("custom_data");
        if (TextUtils.isEmpty(customData)) {
            return attachments;
        }

        JSONArray mandatoryFiles;
        List<MandatoryReadAttachment> mandatoryRefs;
        try {
            final JSONObject json = new JSONObject(customData);
            mandatoryFiles = json.optJSONArray("mandatory_read_attachments");
            if (mandatoryFiles == null) {
                return attachments;
            }

            mandatoryRefs = new ArrayList<>(mandatoryFiles.length());
        } catch (Exception e) {
            Log.w(TAG, "Unable to get mandatory read attachments: malformed custom_data={}", customData);
            return attachments;
        }

        final int len = mandatoryFiles.length();
        try {
            for (int i = 0;i < len;i ++) {
                final JSONObject ref = mandatoryFiles.optJSONObject(i);
                if (ref == null) {
                    continue;
                }

                // A missing "id" reads as 0 and then matches only a reference whose sequence is 0.
                final long attachmentId = ref.optLong("id");
                BinderReference mandatoryRef = null;
                // Matching uses the reference's sequence number, not its id, with a linear search
                // for each entry.
                for (BinderReference reference : references) {
                    if (reference.getSequence() == attachmentId) {
                        mandatoryRef = reference;
                        break;
                    }
                }
                if (mandatoryRef == null) {
                    continue;
                }

                final MandatoryReadAttachment attachment = MandatoryReadAttachment.fromJson(mandatoryRef, ref);
                boolean applicable = true;
                // A null step-id array means the attachment applies to every step. Otherwise it
                // applies only to listed steps. For example, steps [3, 5] with step id 5 make it
                // applicable, while step id 4 does not.
                if (attachment.stepIds != null) {
                    applicable = false;
                    for (long stepId : attachment.stepIds) {
                        if (stepId == step.getStepId()) {
                            applicable = true;
                            break;
                        }
                    }
                }

                if (applicable) {
                    mandatoryRefs.add(attachment);
                }
            }
        } catch (Exception e) {
            // Keep the attachments collected so far
            Log.w(TAG, "Unable to get mandatory read attachments: malformed custom_data={}", customData);
        }

        // On a parse failure partway through, only the attachments collected before the bad entry
        // are returned.
        return mandatoryRefs;
    }

    public final long getExpiryDate() {return getPropertyLongValue("expiration_date");}

    /**
     * Returns null when display_status is empty or is not valid JSON.
     */
    public final DisplayStatus getDisplayStatus() {
        final String displayStatus = super.getProperty("display_status");
        if (!TextUtils.isEmpty(displayStatus)) {
            try {
                return DisplayStatus.fromJson(new JSONObject(displayStatus));
            } catch (JSONException e) {
                Log.w(TAG, "Malformed display_status={}", displayStatus);
            }
        }

        return null;
    }

    public final List<Step> getSteps() {
        // A request is sent only while no steps are held. If the response carries no steps, the
        // set stays empty and every later call sends the request again.
        if (CollectionUtil.isEmpty(steps)) {
            final String requestId = UUID.randomUUID().toString();
            final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
            request.setRequestId(requestId);
            request.setItemId(mId);
            request.setObjectId(mObjectId);
            request.addDataItem("property", "steps");

            mBinderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String reqId) {
                    if (!resp.isRequestSuccess()) {
                        Log.d(TAG, "retrieve steps failed, errorCode={}, errorMsg={}",
                                resp.getErrorCode(), resp.getErrorDescription());
                        return;
                    }

                    final JsonResponseData dataResp = resp.getDatas();
                    if (dataResp == null) {
                        Log.w(TAG, "retrieve steps, empty data, resp={}", resp);
                        return;
                    }

                    final List<JsonResponseData> stepsResp =  dataResp.datasWithKey("steps");
                    if (CollectionUtil.isEmpty(stepsResp)) {
                        Log.w(TAG, "retrieve steps, empty steps, resp={}", resp);
                        return;
                    }

                    // The set is replaced as a whole on each successful response. Ids whose steps
                    // compare equal under stepComparator collapse into one entry.
                    steps.clear();
                    for (JsonResponseData stepResp : stepsResp) {
                        final String stepId = stepResp.stringValueWithKey("id");
                        final Step step = new Step(mObjectId, stepId);
                        steps.add(step);
                    }
                }
            });
        }
        // Returns a copy in comparator order, so callers cannot change the cached set.
        return new ArrayList<>(steps);
    }

    /**
     * True only for an active transaction where a step at the lowest order number still open is
     * assigned to the current user. Example: step orders 1 (finished), 2 (other user), 2 (me), 3.
     * Order 1 is skipped, 2 becomes the current order, and the second order-2 step returns true
     * before order 3 is reached.
     */
    public final boolean isAssignedToMe() {
        if (getStatus() != Constants.TransactionStatus.TRANSACTION_STATUS_ACTIVE) {
            return false;
        }

        Integer stepOrder = null;
        for (Step step : getSteps()) {
            // Evaluates as (V1 and has action logs) or finished. In V1 a step with logs counts as
            // done even if its status is not finished.
            if (getVersion() == V1 && step.hasActionLogs() || step.isFinished()) {
                continue;
            }

            // Only steps at the first unfinished order number are checked
            final int currentStepOrder = step.getOrderNumber();
            if (stepOrder == null) {
                stepOrder = currentStepOrder;
            } else if (currentStepOrder > stepOrder) {
                // The steps are sorted, so a higher order number means no open step at the current
                // order is assigned to the current user.
                return false;
            }

            final UserObject assignee = step.getAssignee();
            if (assignee != null && assignee.isMyself()) {
                return true;
            }
        }

        return false;
    }

    public long getCreatedTime() {
        if (createdTime == 0) {
            createdTime = getPropertyLongValue("created_time");
        }

        return createdTime;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public int getStatus() {
        // Once a read value counts as closed (at least COMPLETED), it is kept and the property is
        // not read again. While the transaction is open, each call reads the status anew.
        if (!isClosedStatus(status)) {
            status = getPropertyIntValue("status");
        }
        return status;
    }

    public String getCallbackUrl() {
        if (TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = getProperty("callback_url");
        }
        return callbackUrl;
    }

    public long getStepTimeout() {
        // Zero doubles as "not read yet". The stored value is defaulted and clamped, so it is
        // never zero after the first call.
        if (stepTimeout == 0) {
            stepTimeout = getPropertyIntValue("step_timeout");
            // Missing or 0 gives 30000. Values are clamped to the range 10000–180000: for example,
            // 5000 becomes 10000, 200000 becomes 180000, and 60000 stays 60000.
            if (stepTimeout == 0) {
                stepTimeout = 30000L;
            } else if (stepTimeout < 10000L) {
                stepTimeout = 10000L;
            } else if (stepTimeout > 180000L) {
                stepTimeout = 180000L;
            }
        }

        return stepTimeout;
    }

    /**
     * Returns null when custom_data has no "filter" object.
     */
    public Map<String, String> getFilter() {
        if (!dataParsed) {
            parseCustomData();
        }

        return filter;
    }

    public String getCardListView() {
        if (!dataParsed) {
            parseCustomData();
        }

        return cardListView;
    }

    public List<StepGroup> getStepGroups() {
        if (!dataParsed) {
            parseCustomData();
        }

        // Returns a copy, so callers cannot alter the parsed groups.
        return new ArrayList<>(stepGroups);
    }

    public String getBinderId() {
        // Falls back to the object id when no binder id has been set explicitly.
        if (TextUtils.isEmpty(binderId)) {
            return mObjectId;
        }

        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public int getVersion() {
        // The list view takes precedence: a transaction that has one is V3 even if it also has no
        // card and type 0.
        if (!TextUtils.isEmpty(getCardListView())) {
            return V3;
        }

        if (TextUtils.isEmpty(getCard()) && getType() == 0) {
            return V1;
        }

        return V2;
    }

    public boolean isClosed() {
        return getStatus() >= Constants.TransactionStatus.TRANSACTION_STATUS_COMPLETED;
    }

    public String getPinId() {
        return getProperty("pin");
    }

    /**
     * No-argument constructor that sets the same defaults as the two-argument one.
     */
    public BinderTransaction() {
        super();
        expiryDate = 0;
        stepTimeout = 0;
        createdTime = 0;
        status = 0;
        stepGroups = new ArrayList<>();
    }

    public static class Step extends EntityBase {
        /**
         * Lazily filled from the "actions" property by getActions, then returned as copies.
         */
        private ArrayList<StepAction> actions = new ArrayList<>(4);
        /**
         * -1 marks that the step id and order number have not been read yet.
         */
        private long stepId = -1;
        private int orderNumber = -1;
        private String actionStyle;
        private BinderMember assignee;
        private ArrayList<ActionLog> actionLogs = new ArrayList<>(4);

        public Step(String binderId, String stepId) {
            super(binderId, stepId);
        }

        private static boolean isFinishedStatus(int status) {
            return status == Constants.TransactionStepStatus.STEP_STATUS_COMPLETED
                    || status == Constants.TransactionStepStatus.STEP_STATUS_CANCELED
                    || status == Constants.TransactionStepStatus.STEP_STATUS_SKIPPED;
        }

        public long getStepId() {
            // The step id is the "sequence" property, cached after the first read. A stored value
            // of -1 would be read again on each call.
            if (stepId == -1) {
                stepId = getPropertyLongValue("sequence");
            }
            return stepId;
        }

        public int getOrderNumber() {
            if (orderNumber == -1) {
                try {
                    // Missing or non-numeric text makes parseInt throw NumberFormatException, and
                    // the order number falls back to 0.
                    orderNumber = Integer.parseInt(getProperty("order_number"));
                } catch (NumberFormatException e) {
                    orderNumber = 0;
                }
            }
            return orderNumber;
        }

        public int getStatus() {
            return getPropertyIntValue("status");
        }

        public int getTransactionStepType() {
            return getPropertyIntValue("type");
        }

        public long getSequence() {
            return getPropertyLongValue("sequence");
        }

        public JSONArray getActionsAsJson() {
            String actionsProperty = getProperty("actions");
            try {
                // An empty property is treated as an empty array. Malformed JSON also gives an
                // empty array.
                return new JSONArray(TextUtils.isEmpty(actionsProperty) ? "[]" : actionsProperty);
            } catch (JSONException e) {
                Log.w(TAG, "Malformed actions={}", actionsProperty);
                return new JSONArray();
            }
        }

        public String getActionStyle() {
            if (TextUtils.isEmpty(actionStyle)) {
                actionStyle = getProperty("action_style");
            }

            return actionStyle;
        }

        public BinderMember getAssignee() {
            if (assignee == null) {
                String assigneeId = getProperty("assignee");
                if (!TextUtils.isEmpty(assigneeId)) {
                    assignee = new BinderMember(mObjectId, assigneeId);
                }
            }
            return assignee;
        }

        public List<StepAction> getActions() {
            // Parsing runs while the cached list is empty. A bad element stops it and keeps the
            // actions added before it, and an empty result leads to parsing again on the next
            // call.
            if (actions.isEmpty()) {
                String actionsProperty = getProperty("actions");
                if (!TextUtils.isEmpty(actionsProperty)) {
                    try {
                        final JSONArray actionsJson = new JSONArray(actionsProperty);
                        final int len = actionsJson.length();
                        for (int i = 0; i < len; i++) {
                            actions.add(StepAction.fromJson(actionsJson.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Malformed actions={}", actionsProperty);
                    }
                }
            }
            return new ArrayList<>(actions);
        }

        public List<ActionLog> getActionLogs() {
            // Log entries are built once from the "action_logs" id list. An empty list leads to
            // another lookup on each call.
            if (actionLogs.isEmpty()) {
                final List<String> actionLogIds = getPropertyStringArrayValue("action_logs");
                if (actionLogIds != null && !actionLogIds.isEmpty()) {
                    for (String actionLogId : actionLogIds) {
                        actionLogs.add(new ActionLog(mObjectId, actionLogId));
                    }
                }
            }

            return new ArrayList<>(actionLogs);
        }

        public boolean hasActionLogs() {
            // Skips the lookup when logs are already cached. Otherwise getActionLogs loads them.
            return !actionLogs.isEmpty() || !getActionLogs().isEmpty();
        }

        public boolean isFinished() {
            // A step counts as finished when its status is completed, canceled or skipped.
            return isFinishedStatus(getStatus());
        }
    }

    public static class StepAction {
        public final String mId;
        public final String mStyle;
        public final String mText;
        public final String mPayload;
        public final String mFeedMsg;
        public final String mType;
        public final boolean mIsPrimary;
        /**
         * Records whether the JSON had a "primary" key. toJson writes "primary" back only in that
         * case, and getMandatoryReadAttachments treats actions without the key as primary.
         */
        private final boolean hasPrimaryFlag;
        public boolean mForceRead;

        public StepAction(String id, String style, String text, String payload, String feedMsg, boolean hasPrimaryFlag, boolean isPrimary, boolean forceRead) {
            this(id, style, text, payload, feedMsg, hasPrimaryFlag, isPrimary, forceRead, null);
        }

        public StepAction(String id, String style, String text, String payload, String feedMsg, boolean hasPrimaryFlag, boolean isPrimary, boolean forceRead, String type) {
            mId = id;
            mStyle = style;
            mText = text;
            mPayload = payload;
            mFeedMsg = feedMsg;
            this.hasPrimaryFlag = hasPrimaryFlag;
            mIsPrimary = isPrimary;
            mForceRead = forceRead;
            mType = type;
        }

        @SuppressWarnings("all")
        static StepAction fromJson(@NonNull JSONObject json) {
            // Missing string fields become empty strings, except type, which stays null when
            // absent.
            return new StepAction(json.optString("id"), json.optString("style"), json.optString("text"),
                    json.optString("payload"), json.optString("feed_msg"), json.has("primary"),
                    json.optBoolean("primary", false), json.optBoolean("force_read", false),
                    json.optString("type", null));
        }

        public JSONObject toJson() {
            // In org.json, putting a null value removes the key, so any null field is left out of
            // the output.
            final JSONObject json = new JSONObject();
            try {
                json.put("id", mId);
                json.put("style", mStyle);
                json.put("text", mText);
                json.put("payload", mPayload);
                json.put("feed_msg", mFeedMsg);
                if (hasPrimaryFlag) {
                    json.put("primary", mIsPrimary);
                }
                json.put("force_read", mForceRead);
                // The type is written only when non-empty, so an absent type does not round-trip
                // as a key.
                if (!TextUtils.isEmpty(mType)) {
                    json.put("type", mType);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        @NonNull
        public String toString() {
            return "StepAction{" +
                    "mId='" + mId + '\'' +
                    ", mText='" + mText + '\'' +
                    ", mPayload='" + mPayload + '\'' +
                    ", mFeedMsg='" + mFeedMsg + '\'' +
                    ", mIsPrimary=" + mIsPrimary +
                    ", mForceRead=" + mForceRead +
                    ", mType=" + mType +
                    '}';
        }
    }

    public static class DisplayStatus {
        public final String mText;
        public final String mStyle;
        public final CustomizedStyle mCustomizedStyle;

        private DisplayStatus(String text, String style, CustomizedStyle customizedStyle) {
            mText = text;
            mStyle = style;
            mCustomizedStyle = customizedStyle;
        }

        static DisplayStatus fromJson(@NonNull JSONObject json) {
            // The customized style is optional and stays null when the key is missing.
            final JSONObject customizedJson = json.optJSONObject("customized_style");
            final CustomizedStyle customizedStyle = customizedJson == null ? null
                    : CustomizedStyle.fromJson(customizedJson);
            return new DisplayStatus(json.optString("text"), json.optString("style"), customizedStyle);
        }
    }

    public static class CustomizedStyle {
        public final String mTextColor;
        public final String mBackgroundColor;

        CustomizedStyle(String textColor, String backgroundColor) {
            mTextColor = textColor;
            mBackgroundColor = backgroundColor;
        }

        @SuppressWarnings("all")
        static CustomizedStyle fromJson(@NonNull JSONObject json) {
            return new CustomizedStyle(json.optString("text_color"), json.optString("background_color"));
        }
    }

    public static class ActionLog extends EntityBase {

        ActionLog(String binderId, String actionLogId) {
            super(binderId, actionLogId);
        }

        public String getClickBtnId() {
            return super.getProperty("click_btn_id");
        }

        public long getClickBtnTime() {
            return super.getPropertyLongValue("click_btn_timestamp");
        }
    }

    public static class MandatoryReadAttachment {
        @NonNull
        public final BinderReference mBinderReference;
        @Nullable
        private final long[] stepIds;
        @NonNull
        public final String mReadButtonLabel;
        @NonNull
        public final String mReadDisclaimer;
        @NonNull
        public final boolean mReadUntilLastPage;

        private MandatoryReadAttachment(@NonNull BinderReference attachment, @Nullable long[] stepIds,
                                        @NonNull String label, @NonNull String disclaimer, boolean readUntilLastPage) {
            mBinderReference = attachment;
            this.stepIds = stepIds;
            mReadButtonLabel = label;
            mReadDisclaimer = disclaimer;
            mReadUntilLastPage = readUntilLastPage;
        }

        @SuppressWarnings("all")
        static MandatoryReadAttachment fromJson(@NonNull BinderReference ref, @NonNull JSONObject json) {
            // A null array means the "steps" key was absent, which getMandatoryReadAttachments
            // reads as applying to every step.
            long[] stepIds = null;
            final JSONArray stepIdArray = json.optJSONArray("steps");
            if (stepIdArray != null) {
                stepIds = new long[stepIdArray.length()];
                for (int i = 0;i < stepIdArray.length();i ++) {
                    // Entries that are not numbers become -1.
                    stepIds[i] = stepIdArray.optLong(i, -1);
                }
            }

            return new MandatoryReadAttachment(
                    ref, stepIds, json.optString("read_button_label"),
                    json.optString("read_disclaimer"), json.optBoolean("read_until_last_page"));
        }
    }

    public static class StepGroup {
        private final int orderNumber;
        private final int requiredAssignees;
        private final String groupName;

        @SuppressWarnings("all")
        static StepGroup fromJson(@NonNull JSONObject json, List<Step> steps) {
            final int orderNumber = json.optInt("order_number");
            if (json.has("req_assignees")) {
                return new StepGroup(orderNumber, json.optInt("req_assignees"), json.optString("group_name"));
            }

            int numSteps = 0;
            for (Step step : steps) {
                if (step.getOrderNumber() == orderNumber) {
                    numSteps ++;
                }
            }
            return new StepGroup(orderNumber, numSteps, json.optString("group_name"));
        }

        private StepGroup(int order, int assignees, String groupName) {
            this.orderNumber = order;
            this.requiredAssignees = assignees;
            this.groupName = groupName;
        }

        public String getName() {
            return groupName;
        }

        public int getOrderNumber() {
            return orderNumber;
        }

        public int getRequiredAssigneeCount() {
            return requiredAssignees;
        }
    }
}
