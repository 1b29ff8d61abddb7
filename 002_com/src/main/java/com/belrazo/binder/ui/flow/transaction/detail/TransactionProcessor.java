/*
 * Carries out a chosen action on a transaction step. When the transaction has a callback URL, the
 * action is POSTed there as JSON; otherwise it is handed to the SDK's transaction button listener.
 * Each outstanding request is a ProcessingInfo kept in a shared set. HTTP failures, per-info
 * timeout messages on the handler and store update or delete events from the subscribed
 * transaction listener all lead to notifyProcessResult. That method counts the total, done and
 * failed infos, recomputes inProgress and reports the counts to registered listeners. Calling
 * cleanup drops the singleton, so the next getInstance builds and registers a fresh processor.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.core.MXObjectsListener;
import com.belrazo.core.TransactionManager;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionProcessor implements TransactionManager.IAssistant {

    private static final String TAG = TransactionProcessor.class.getSimpleName();

    /**
     * Created lazily by getInstance and reset to null by cleanup; volatile makes each write
     * visible to other threads.
     */
    private static volatile TransactionProcessor instance = null;

    // Member variables
    private final Set<ProcessingInfo> processingInfos = new ArraySet<>();
    /**
     * Listeners that receive (total, done, failure) after every recount; cleanup empties this set.
     */
    private final ArraySet<IProcessListener> processListeners = new ArraySet<>();
    /**
     * Carries two kinds of message: a what equal to ProcessingInfo.notifyMessage asks for a
     * recount, and any other what is the infoId of a request whose timeout expired. It is built
     * with the no-argument Handler constructor, so it runs on the looper of the thread that first
     * calls getInstance.
     */
    private final TimeoutHandler timeoutHandler = new TimeoutHandler();
    private final TransactionManager transactionManager;
    /**
     * True while at least one info is neither done nor failed; process and retry set it, and
     * notifyProcessResult recomputes it. While it is false, update events are ignored and the next
     * process call starts from an empty set.
     */
    private boolean inProgress = false;
    /**
     * Subscribed when requests go out and unsubscribed once every info is done or on cleanup; it
     * turns store changes to tracked user transactions into recounts.
     */
    private final MXObjectsListener<UserBinderTransaction> transactionListener = new MXObjectsListener<UserBinderTransaction>() {
        @Override
        public void onCreated(Collection<UserBinderTransaction> updated) {

        }

        // When a matched update shows the step finished, that info's queued timeout is cancelled,
        // so it can no longer be marked timed out. Any match at all triggers one recount, even if
        // the step is still open.
        @Override
        public void onUpdated(Collection<UserBinderTransaction> updated) {
            if (processingInfos.isEmpty()) {
                return;
            }

            if (!inProgress) {
                return;
            }

            boolean found = false;
            for (ProcessingInfo info : processingInfos) {
                for (UserBinderTransaction binderTransaction : updated) {
                    if (binderTransaction.equals(info.transaction)) {
                        found = true;
                        if (isStepFinished(info.transaction, info.step)) {
                            timeoutHandler.removeMessages(info.infoId);
                        }
                        // This break leaves only the inner loop; the outer loop still checks every
                        // other info.
                        break;
                    }
                }
            }

            if (found) {
                Log.d(TAG, "Processing, update event received.");
                notifyProcessResult();
            }
        }

        // Infos of deleted transactions are removed whatever the value of inProgress, so they drop
        // out of the totals. A recount is sent only while requests are outstanding. A timeout
        // still queued for a removed info later matches nothing in the handler.
        @Override
        public void onDeleted(Collection<UserBinderTransaction> deleted) {
            if (processingInfos.isEmpty()) {
                return;
            }

            boolean removed = false;
            Iterator<ProcessingInfo> iterator = processingInfos.iterator();
            while (iterator.hasNext()) {
                final ProcessingInfo info = iterator.next();
                for (UserBinderTransaction binderTransaction : deleted) {
                    if (binderTransaction.equals(info.transaction)) {
                        removed = true;
                        iterator.remove();
                        break;
                    }
                }
            }

            if (removed && inProgress) {
                Log.d(TAG, "Processing, delete event received.");
                notifyProcessResult();
            }
        }

    };

    /**
     * Registers with the core transaction manager as its assistant; cleanup unregisters it.
     */
    private TransactionProcessor() {
        transactionManager = MEPCoreManager.getInstance().getTransactionManager();
        transactionManager.registerAssistant(this);
    }

    public static TransactionProcessor getInstance() {
        if (instance == null) {
            instance = new TransactionProcessor();
        }

        return instance;
    }

    /**
     * Used when a transaction has no callback URL. The action goes to the SDK listener as
     * TransactionData carrying the binder id, sequence, step id as text, button id, payload,
     * callback URL and step timeout. No ProcessingInfo is created, so such steps never appear in
     * the counts. Without a listener the action is only logged and dropped.
     */
    private void dispatchTransactionAction(@NonNull String binderId, @NonNull BinderTransaction transaction,
                                           @NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action) {

        ActionListener listener = ChatClientDelegateImpl.getInstance().getOnTransactionButtonListener();
        if (listener == null) {
            Log.w(TAG, "handleSDK(): no transaction callback!");
            return;
        }

        listener.onAction(null, new TransactionData(binderId, transaction.getSequence(),
                String.valueOf(step.getStepId()), action.mId, action.mPayload,
                transaction.getCallbackUrl(), transaction.getStepTimeout()));
    }

    /**
     * Builds the callback body, with transaction_id and step_id sent as strings, for example "7"
     * and "2". An assignee object is added only when the step has an assignee, and it holds only
     * that member's non-empty user_id, email and unique_id, so it can be {}. Returns null if a put
     * throws, which sendRequest treats as a failed request.
     */
    private static String buildRequestJson(@NonNull BinderTransaction transaction,
                                           @NonNull BinderTransaction.Step step,
                                           @NonNull BinderTransaction.StepAction action) {

        JSONObject jsonRoot = new JSONObject();
        try {
            jsonRoot.put("binder_id", transaction.getBinderId());
            jsonRoot.put("transaction_id", String.valueOf(transaction.getSequence()));
            jsonRoot.put("step_id", String.valueOf(step.getStepId()));
            jsonRoot.put("button_id", action.mId);
            jsonRoot.put("payload", action.mPayload);

            BinderMember assignee = step.getAssignee();
            if (assignee != null) {
                JSONObject jsonAssignee = new JSONObject();
                String id = assignee.getUserId();
                if (!TextUtils.isEmpty(id)) {
                    jsonAssignee.put("user_id", id);
                }

                String email = assignee.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    jsonAssignee.put("email", email);
                }

                String uniqueId = assignee.getUniqueId();
                if (!TextUtils.isEmpty(uniqueId)) {
                    jsonAssignee.put("unique_id", uniqueId);
                }

                jsonRoot.put("assignee", jsonAssignee);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonRoot.toString();
    }

    /**
     * A closed transaction counts every step as finished; otherwise a step is open only while its
     * status is 0.
     */
    private boolean isStepFinished(@NonNull BinderTransaction transaction, @NonNull BinderTransaction.Step step) {
        if (transaction.isClosed()) {
            return true;
        }
        return step.getStatus() != 0;
    }

    /**
     * Resetting timedOut first is what lets retry turn a failed info back into a pending one.
     */
    private void sendRequest(@NonNull final ProcessingInfo info) {
        info.timedOut = false;
        String payload = buildRequestJson(info.transaction, info.step, info.action);
        if (payload == null) {
            onRequestFailed(info);
            return;
        }

        // The step timeout, in milliseconds, is both the connect timeout and the delay of the
        // timeout message. For example, 30000 gives a 30 s connect limit and a timeout message 30
        // s after sending.
        long timeout = info.transaction.getStepTimeout();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, payload);
        Request request = new Request.Builder().url(info.transaction.getCallbackUrl()).post(body).build();

        // These callbacks run on an OkHttp worker thread and only mark failures; onRequestFailed
        // hands the recount to the handler. A reply or error that arrives after the step has
        // finished is ignored.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(TAG, "send request for " + info.toString() + " caught exception, {}", e);
                if (isStepFinished(info.transaction, info.step)) {
                    return;
                }

                onRequestFailed(info);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d(TAG, "send request for {}, receive response({})", info.toString(), response);
                if (isStepFinished(info.transaction, info.step)) {
                    return;
                }

                // Any status other than 200 is a failure, including other 2xx codes.
                if (response.code() != 200) {
                    onRequestFailed(info);
                    return;
                }

                // An "error" object fails the request only when the root has no non-empty
                // "message". A 200 reply without "error" does nothing further, so the info stays
                // pending until a store update or its timeout changes it.
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    JSONObject objError = object.optJSONObject("error");
                    if (objError != null) {
                        String message = object.optString("message", "");
                        if (TextUtils.isEmpty(message)) {
                            onRequestFailed(info);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // A body that cannot be read or parsed as JSON is also treated as a failure.
                    Log.d(TAG, "send request for " + info.toString() + ", parse response caught exception.", e);
                    onRequestFailed(info);
                }
            }
        });

        // The step is submitted locally as soon as the request is queued, without waiting for the
        // HTTP reply.
        info.transaction.submitStep(info.step, null);

        // This check comes after submitStep: a step that is already finished, or an info already
        // marked failed, gets no timeout message.
        if (!isStepFinished(info.transaction, info.step) && !info.isFailed()) {
            timeoutHandler.sendEmptyMessageDelayed(info.infoId, timeout);
        }
    }

    /**
     * Marks the info failed through timedOut, cancels its timeout and replaces any queued recount
     * with a single new one. This moves the recount off the OkHttp thread and collapses a burst of
     * failures into one notification.
     */
    private void onRequestFailed(@NonNull ProcessingInfo info) {
        info.timedOut = true;

        timeoutHandler.removeMessages(info.infoId);
        timeoutHandler.removeMessages(ProcessingInfo.notifyMessage);
        timeoutHandler.sendEmptyMessage(ProcessingInfo.notifyMessage);
    }

    /**
     * inProgress stays true only while some info is neither done nor failed. For example, total 3,
     * done 1, failure 1 leaves one pending, so inProgress is true. Total 3, done 3 also empties
     * the set and stops listening to the store, while total 3, done 2, failure 1 keeps the set for
     * retry. Listeners receive the counts taken before any clearing.
     */
    private void notifyProcessResult() {
        if (processingInfos.isEmpty()) {
            return;
        }

        int[] result = getProcessResult();
        inProgress = result[0] > result[1] + result[2];
        if (result[0] == result[1]) {
            processingInfos.clear();
            transactionManager.unsubscribe(transactionListener);
        }

        Log.d(TAG, "notifyProcessResult, total={}, done={}, failure={}", result[0], result[1], result[2]);

        for (IProcessListener listener : processListeners) {
            listener.onProcessResult(result[0], result[1], result[2]);
        }
    }

    public void registerProcessListener(IProcessListener listener) {
        processListeners.add(listener);
    }

    public void unregisterProcessListener(IProcessListener listener) {
        processListeners.remove(listener);
    }

    /**
     * Returns {total, done, failure}, with done checked first so each info is counted at most
     * once. Total minus the other two is the number still pending.
     */
    public int[] getProcessResult() {
        int total = processingInfos.size();
        int done = 0;
        int failure = 0;
        for (ProcessingInfo processingInfo : processingInfos) {
            if (processingInfo.isDone()) {
                done++;
            } else if (processingInfo.isFailed()) {
                failure++;
            }
        }

        return new int[]{total, done, failure};
    }

    /**
     * Matches on binder id, transaction sequence and step id but ignores the action. Only pending
     * infos count, so a step whose info failed or finished reports false.
     */
    public boolean isProcessing(@NonNull BinderTransaction transaction, @NonNull BinderTransaction.Step step) {
        for (ProcessingInfo processingInfo : processingInfos) {
            if (!processingInfo.isDone() && !processingInfo.isFailed()
                    && processingInfo.transaction.getBinderId().equals(transaction.getBinderId())
                    && processingInfo.transaction.getSequence() == transaction.getSequence()
                    && processingInfo.step.getStepId() == step.getStepId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry maps a user transaction to the step to act on. Finished steps are skipped, and
     * only the step's first primary action is used. Steps without a callback URL go to the SDK at
     * once. The rest become ProcessingInfos, reusing an equal info already in the set so the same
     * step is never tracked twice.
     */
    public void process(@NonNull ArrayMap<UserBinderTransaction, BinderTransaction.Step> stepMap) {
        Log.d(TAG, "Process, size={}", stepMap.size());

        // When nothing is outstanding, the done or failed infos of the previous run are discarded
        // before this run.
        if (!inProgress) {
            processingInfos.clear();
        }

        List<ProcessingInfo> infos = new ArrayList<>();
        for (Map.Entry<UserBinderTransaction, BinderTransaction.Step> stepEntry : stepMap.entrySet()) {
            UserBinderTransaction transaction = stepEntry.getKey();
            BinderTransaction.Step step = stepEntry.getValue();
            if (isStepFinished(transaction, step)) {
                continue;
            }

            BinderTransaction.StepAction primaryAction = null;
            for (BinderTransaction.StepAction action : step.getActions()) {
                if (action.mIsPrimary) {
                    primaryAction = action;
                    break;
                }
            }

            if (primaryAction == null) {
                Log.w(TAG, "Bulk process: malformed step({}) - No primary action found from transaction(binder={}, id={}).",
                        step.getStepId(), transaction.getBinderId(), transaction.getSequence());
                continue;
            }

            if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
                dispatchTransactionAction(transaction.getBinderId(), transaction, step, primaryAction);
                continue;
            }

            ProcessingInfo targetInfo = new ProcessingInfo(transaction, step, primaryAction);
            ProcessingInfo existingInfo = null;
            for (ProcessingInfo separateInfo : processingInfos) {
                if (separateInfo.equals(targetInfo)) {
                    existingInfo = separateInfo;
                    break;
                }
            }
            if (existingInfo == null) {
                infos.add(targetInfo);
                processingInfos.add(targetInfo);
            } else {
                infos.add(existingInfo);
            }
        }

        // If every entry was skipped or dispatched to the SDK, nothing is subscribed and listeners
        // receive no result.
        if (infos.isEmpty()) {
            return;
        }

        // The subscription is made before any request goes out, and the final recount gives
        // listeners the new totals right away.
        transactionManager.subscribe(transactionListener);
        inProgress = true;
        for (ProcessingInfo info : infos) {
            sendRequest(info);
        }
        notifyProcessResult();
    }

    /**
     * Takes a plain BinderTransaction and resolves, from the manager's list, the user transaction,
     * step and action with the same binder id, sequence, step id and action id, so the info holds
     * the manager's own objects. A miss at any level is logged and the call ends with no result.
     */
    public void process(@NonNull BinderTransaction transaction, @NonNull BinderTransaction.Step step,
                        @NonNull BinderTransaction.StepAction action) {

        Log.d(TAG, "Process, step(binder={}, transaction={}, step={}, action={})",
                transaction.getBinderId(), transaction.getSequence(), step.getStepId(), action.mId);

        // This reset runs before the type check below, so even a rejected call drops the previous
        // run's finished infos.
        if (!inProgress) {
            processingInfos.clear();
        }

        // Only a plain BinderTransaction is accepted here; user transactions go through the
        // map-based process.
        if (transaction instanceof UserBinderTransaction) {
            throw new IllegalArgumentException("Parameter should NOT be UserBinderTransaction!");
        }

        if (isStepFinished(transaction, step)) {
            return;
        }

        if (TextUtils.isEmpty(transaction.getCallbackUrl())) {
            dispatchTransactionAction(transaction.getBinderId(), transaction, step, action);
            return;
        }

        // search corresponding transaction
        UserBinderTransaction targetTransaction = null;
        // The user transaction with the same binder id and sequence is taken.
        List<UserBinderTransaction> transactionList = transactionManager.retrieve();
        for (UserBinderTransaction t : transactionList) {
            if (t.getBinderId().equals(transaction.getBinderId())
                    && t.getSequence() == transaction.getSequence()) {
                targetTransaction = t;
                break;
            }
        }
        if (targetTransaction == null) {
            Log.w(TAG, "Process: No corresponding user transaction(binder={}, id={}) found.",
                    transaction.getBinderId(), transaction.getSequence());
            return;
        }

        // search corresponding step
        BinderTransaction.Step targetStep = null;
        for (BinderTransaction.Step s : targetTransaction.getSteps()) {
            if (s.getStepId() == step.getStepId()) {
                targetStep = s;
                break;
            }
        }
        if (targetStep == null) {
            Log.w(TAG, "Process: No corresponding step({}) found from transaction(binder={}, id={})",
                    step.getStepId(), transaction.getBinderId(), transaction.getSequence());
            return;
        }

        // search corresponding action
        BinderTransaction.StepAction targetAction = null;
        for (BinderTransaction.StepAction stepAction : targetStep.getActions()) {
            if (stepAction.mId.equals(action.mId)) {
                targetAction = stepAction;
                break;
            }
        }
        if (targetAction == null) {
            Log.w(TAG, "Process: No corresponding action({}) found from step(binder={}, transaction={}, id={}).",
                    action.mId, transaction.getBinderId(), transaction.getSequence(), step.getStepId());
            return;
        }

        // A matching info already in the set is resent instead of adding a second one.
        List<ProcessingInfo> infos = new ArrayList<>(1);
        ProcessingInfo targetInfo = new ProcessingInfo(targetTransaction, targetStep, targetAction);
        for (ProcessingInfo separateInfo : processingInfos) {
            if (separateInfo.equals(targetInfo)) {
                infos.add(separateInfo);
                break;
            }
        }

        if (infos.isEmpty()) {
            processingInfos.add(targetInfo);
            infos.add(targetInfo);
        }

        transactionManager.subscribe(transactionListener);
        inProgress = true;
        sendRequest(infos.get(0));
        notifyProcessResult();
    }

    /**
     * Drops done infos and resends every failed one; pending infos are neither removed nor resent.
     * Does nothing when no info has failed.
     */
    public void retry() {
        Iterator<ProcessingInfo> iterator = processingInfos.iterator();
        List<ProcessingInfo> infos = new ArrayList<>(processingInfos.size());
        while (iterator.hasNext()) {
            final ProcessingInfo processingInfo = iterator.next();
            if (processingInfo.isDone()) {
                iterator.remove();
            } else if (processingInfo.isFailed()) {
                infos.add(processingInfo);
            }
        }

        if (infos.isEmpty()) {
            return;
        }

        transactionManager.subscribe(transactionListener);
        inProgress = true;
        for (ProcessingInfo info : infos) {
            sendRequest(info);
        }
        notifyProcessResult();
    }

    /**
     * Cancels all timeouts, forgets infos and listeners, detaches from the manager and clears the
     * singleton. A recount message still queued later reaches notifyProcessResult, which returns
     * at once on the empty set.
     */
    public void cleanup() {
        for (ProcessingInfo info : processingInfos) {
            timeoutHandler.removeMessages(info.infoId);
        }
        processingInfos.clear();
        processListeners.clear();
        transactionManager.unsubscribe(transactionListener);
        transactionManager.unregisterAssistant(this);

        inProgress = false;
        instance = null;
    }

    /**
     * One action on one step of one user transaction; its infoId names its timeout messages.
     */
    public static class ProcessingInfo {
        /**
         * The what code of the recount message, kept below the infoId range that starts at 1000 so
         * the two do not collide.
         */
        private static int notifyMessage = 1;
        /**
         * Static counter shared by all infos and never reset, so each info gets its own message
         * code.
         */
        private static int nextId = 1000;
        private final UserBinderTransaction transaction;
        private final BinderTransaction.Step step;
        private final BinderTransaction.StepAction action;
        private final int infoId;
        /**
         * Set on HTTP failure or timeout and cleared when the request is resent; it counts as
         * failure only while the step is still open.
         */
        private boolean timedOut = false;

        ProcessingInfo(UserBinderTransaction transaction, BinderTransaction.Step step,
                       BinderTransaction.StepAction action) {
            this.transaction = transaction;
            this.step = step;
            this.action = action;
            this.infoId = nextId++;
        }

        /**
         * Infos are equal when they share the transaction, step id and action id, so a new info
         * for a step already in the set finds the existing one and reuses its infoId.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || ProcessingInfo.class != obj.getClass()) {
                return false;
            }

            ProcessingInfo that = (ProcessingInfo) obj;
            return Objects.equals(transaction, that.transaction)
                    && step.getStepId() == that.step.getStepId()
                    && Objects.equals(action.mId, that.action.mId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(transaction, step, action);
        }

        @Override
        @NonNull
        public String toString() {
            return "ProcessingAction{" +
                    "binder=" + transaction.getBinderId() +
                    ", id=" + transaction.getSequence() +
                    ", step=" + step.getStepId() +
                    ", action=" + action.mId +
                    '}';
        }

        /**
         * Uses step.isFinished rather than the status check in isStepFinished.
         */
        public boolean isDone() {
            return transaction.isClosed() || step.isFinished();
        }

        /**
         * Failed means timed out while the transaction is open and the step status is still 0.
         * Once the step moves on, the info stops counting as failed even if it had timed out.
         */
        public boolean isFailed() {
            if (transaction.isClosed()) {
                return false;
            }

            if (step.getStatus() != 0) {
                return false;
            }

            return timedOut;
        }
    }

    /**
     * An inner handler bound to this processor; its messages arrive on the looper of the thread
     * that created it.
     */
    @SuppressLint("HandlerLeak")
    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Recount requests posted by onRequestFailed.
            if (msg.what == ProcessingInfo.notifyMessage) {
                notifyProcessResult();
                return;
            }

            // Each timeout message marks the still-pending info whose infoId it carried as timed
            // out. It then notifies and stops, so at most one info changes per message.
            for (ProcessingInfo info : processingInfos) {
                // An info that finished or already failed after its timeout was scheduled is left
                // unchanged.
                if (info.infoId != msg.what || info.isDone() || info.isFailed()) {
                    continue;
                }

                Log.d(TAG, "Processing timeout: {}", info);
                info.timedOut = true;
                notifyProcessResult();
                return;
            }

            // A what code that matches no pending info, such as one removed by a delete event,
            // falls through to the default handling.
            super.handleMessage(msg);
        }
    }

    /**
     * Receives counts after each recount, where total minus done minus failure is the number still
     * pending. When every info is done, total equals done and the set is cleared right after.
     */
    public interface IProcessListener {
        void onProcessResult(int total, int done, int failure);
    }
}
