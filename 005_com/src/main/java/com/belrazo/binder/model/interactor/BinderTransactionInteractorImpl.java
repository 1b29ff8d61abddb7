/*
 * Tracks one transaction: init stores the transaction and a change callback, subscribeSteps and
 * subscribeReferences register SDK subscribe listeners keyed by fresh UUID request ids and send
 * subscribe requests, and the handlers sort each pushed JSON payload into step or reference
 * batches by ADD, UPDATE or DELETE. Reference objects are cached in a map by id, so later updates
 * and deletes hand back the same instances that were first reported. updateExpirationDate,
 * submitStep and reopenStep each send one request and report success or the server's error to an
 * optional callback. init must run first, because every request method and handler reads the
 * stored transaction, and cleanup unregisters both subscriptions.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BinderTransactionInteractorImpl implements BinderTransactionInteractor {
    private static final String logTag = "BinderTransactionInteractorImpl";

    /**
     * Set once per instance from SdkFactory in the instance initializer below, which runs before
     * any constructor body.
     */
    private final MxBinderSdk binderSdk;

    /**
     * Set by init; its object id and id address every request, so it must be non-null before
     * subscribing or sending anything.
     */
    private BinderTransaction transaction;
    /**
     * Receives step and attachment change batches; when null, pushed updates are still parsed and
     * the reference cache still changes, but nobody is told.
     */
    private BinderTransactionInteractor.OnBinderTransactionCallback callback;

    /**
     * Request ids that double as listener keys; a null or empty id means no live subscription,
     * which is how cleanup and unsubscribeReferences decide whether to unregister.
     */
    private String stepsSubscribeId;
    private String referencesSubscribeId;
    /**
     * Shared by the list and update handlers, so a list entry or ADD reuses an existing instance,
     * while UPDATE and DELETE only report ids already seen; DELETE removes the entry, and nothing
     * else clears the map, so it outlives resubscribing.
     */
    private Map<String, BinderReference> references = new HashMap<>();

    {
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Builds a fresh Step from the transaction's object id and each entry's id, then files it
     * under its operation; entries with any other operation are skipped and a non-success response
     * is dropped without notice. Example: entries ADD a, DELETE b, ADD c give
     * onTransStepsCreated([a, c]) and then onTransStepsDeleted([b]).
     */
    private void handleStepsUpdate(JsonResponse response) {
        JsonResponseData data;
        List<JsonResponseData> stepsDatas;

        // A null push is logged and dropped.
        if (response == null) {
            Log.w(logTag, "handleFoldersUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderTransaction.Step> createdSteps = new ArrayList<>();
            List<BinderTransaction.Step> updatedSteps = new ArrayList<>();
            List<BinderTransaction.Step> deletedSteps = new ArrayList<>();

            data = response.getDatas();

            if (data != null && (stepsDatas = data.datasWithKey("steps")) != null) {
                for (JsonResponseData stepsData : stepsDatas) {
                    String stepId = stepsData.stringValueWithKey("id");
                    BinderTransaction.Step step = new BinderTransaction.Step(
                            transaction.getObjectId(), stepId);
                    String op = stepsData.stringValueWithKey("operation");

                    if ("ADD".equals(op)) {
                        createdSteps.add(step);
                    } else if ("UPDATE".equals(op)) {
                        updatedSteps.add(step);
                    } else if ("DELETE".equals(op)) {
                        deletedSteps.add(step);
                    }
                }
            }

            // Batches go out in created, updated, deleted order, and each call is made only when
            // its batch is non-empty.
            if (callback != null) {
                if (!createdSteps.isEmpty()) {
                    callback.onTransStepsCreated(createdSteps);
                }

                if (!updatedSteps.isEmpty()) {
                    callback.onTransStepsUpdated(updatedSteps);
                }

                if (!deletedSteps.isEmpty()) {
                    callback.onTransStepsDeleted(deletedSteps);
                }
            }

        }
    }

    /**
     * Looks up each listed id in the cache, or creates a reference bound to the transaction's
     * object id and caches it, then keeps only references with a non-empty file list, sorts them
     * by sequence and hands them to the request's callback. A non-success code goes to onError; a
     * null response is only logged, so that callback is never called for it.
     */
    private void handleReferencesResponse(JsonResponse response, final Interactor.Callback<List<BinderReference>> callback) {
        JsonResponseData data;
        List<JsonResponseData> referencesDatas;

        if (response == null) {
            Log.w(logTag, "handleReferencesResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> reverseSorted = new ArrayList<>();
            data = response.getDatas();
            // A success with no data or no transaction_references key still completes, with an
            // empty list.
            if (data != null && (referencesDatas = data.datasWithKey("transaction_references")) != null) {
                for (JsonResponseData referenceData : referencesDatas) {
                    String refId = referenceData.stringValueWithKey("id");
                    BinderReference reference = references.get(refId);

                    if (reference == null) {
                        reference = new BinderReference();
                        reference.setId(refId);
                        reference.setObjectId(transaction.getObjectId());
                        references.put(refId, reference);
                    }
                    // Only references that carry files are reported
                    List<?> files = reference.getFiles();
                    if (files != null && !files.isEmpty()) {
                        reverseSorted.add(reference);
                    }
                }
            }

            // Ascending by sequence: sequences 7, 2, 5 come out as 2, 5, 7. Long.compare avoids
            // the overflow that subtracting two longs could cause.
            Collections.sort(reverseSorted, new Comparator<BinderReference>() {
                @Override
                public int compare(BinderReference o1, BinderReference o2) {
                    return Long.compare(o1.getSequence(), o2.getSequence());
                }
            });

            if (callback != null) {
                callback.onCompleted(reverseSorted);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies pushed reference changes to the cache: ADD reuses or creates an entry and always
     * reports it, UPDATE reports only cached ids, and DELETE removes the id and reports the
     * instance only if it was cached. Unlike the list handler, ADD reports a reference whether or
     * not it has files. Example: ADD r1, UPDATE r9 (never cached), DELETE r1 yields created [r1],
     * no update call, and deleted [r1].
     */
    private void handleReferencesUpdate(JsonResponse response) {
        JsonResponseData data;
        List<JsonResponseData> referencesDatas;

        if (response == null) {
            Log.w(logTag, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> createdRefs = new ArrayList<>();
            List<BinderReference> updatedRefs = new ArrayList<>();
            List<BinderReference> deletedRefs = new ArrayList<>();

            data = response.getDatas();
            if (data != null && (referencesDatas = data.datasWithKey("transaction_references")) != null) {
                for (JsonResponseData referenceData : referencesDatas) {
                    BinderReference reference;
                    String refId = referenceData.stringValueWithKey("id");
                    String op = referenceData.stringValueWithKey("operation");

                    if ("ADD".equals(op)) {
                        reference = references.get(refId);

                        if (reference == null) {
                            reference = new BinderReference();
                            reference.setId(refId);
                            reference.setObjectId(transaction.getObjectId());
                            references.put(refId, reference);
                        }
                        createdRefs.add(reference);
                    } else if ("UPDATE".equals(op)) {
                        reference = references.get(refId);

                        if (reference != null) {
                            updatedRefs.add(reference);
                        }
                    } else if ("DELETE".equals(op)) {
                        reference = references.remove(refId);

                        if (reference != null) {
                            deletedRefs.add(reference);
                        }
                    }
                }
            }
            if (callback != null) {
                if (!createdRefs.isEmpty()) {
                    callback.onAttachmentsCreated(createdRefs);
                }

                if (!updatedRefs.isEmpty()) {
                    callback.onAttachmentsUpdated(updatedRefs);
                }

                if (!deletedRefs.isEmpty()) {
                    callback.onAttachmentsDeleted(deletedRefs);
                }
            }
        }
    }

    /**
     * Clears the id after unregistering, so a second call does nothing.
     */
    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(referencesSubscribeId);
            referencesSubscribeId = null;
        }
    }

    @Override
    public void init(BinderTransaction transaction, BinderTransactionInteractor.OnBinderTransactionCallback callback) {
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void subscribeSteps() {
        // The same id keys the listener and tags the request, which is how responses to this
        // request reach the listener.
        stepsSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(stepsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            // Steps are handled only through onResponse; onExecute results are ignored.
            @Override
            public void onExecute(JsonResponse jsonResponse, String s) {

            }

            @Override
            public void onResponse(JsonResponse response, String s) {
                handleStepsUpdate(response);
            }
        });

        // Asks for the steps property of this transaction item with the subscribe flag set, under
        // the id the listener was registered with.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(stepsSubscribeId);
        request.setItemId(transaction.getId());
        request.setObjectId(transaction.getObjectId());
        request.setSubscribe(true);
        request.addDataItem("property", "steps");

        binderSdk.sendLongRequest(request);
    }

    /**
     * Unregisters whichever of the two subscriptions is live and nulls its id, so calling it again
     * does nothing more; the callback, transaction and reference cache stay set.
     */
    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(stepsSubscribeId)) {
            binderSdk.unregisterSubscribeListener(stepsSubscribeId);
            stepsSubscribeId = null;
        }

        if (!StringUtils.isEmpty(referencesSubscribeId)) {
            binderSdk.unregisterSubscribeListener(referencesSubscribeId);
            referencesSubscribeId = null;
        }
    }

    /**
     * The expiration_date is sent exactly as given, with no unit conversion here. The callback is
     * optional: on success it gets onCompleted(null), otherwise the server's error code and
     * description.
     */
    @Override
    public void updateExpirationDate(long expiryDate, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.addDataItem("expiration_date", expiryDate);
        Log.d(logTag, "update transaction, req={}", request);
        binderSdk.sendRequest(request, (rsp, reqId) -> {
            Log.d(logTag, "update transaction, resp={}", rsp);
            if (callback == null) {
                return;
            }
            if (rsp.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        });
    }

    /**
     * Calls unsubscribeReferences first, so at most one references listener from this method is
     * live at a time. List results through onExecute go to handleReferencesResponse with
     * referencesCallback, while onResponse pushes go to handleReferencesUpdate and the callback
     * given to init.
     */
    @Override
    public void subscribeReferences(Interactor.Callback<List<BinderReference>> referencesCallback) {
        unsubscribeReferences();

        JsonRequest request = new JsonRequest("RETRIEVE_LIST");

        referencesSubscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(referencesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse jsonResponse, String s) {
                handleReferencesResponse(jsonResponse, referencesCallback);
            }

            @Override
            public void onResponse(JsonResponse response, String s) {
                handleReferencesUpdate(response);
            }
        });

        // The request id equals the listener key just registered, which routes this request's
        // results to that listener.
        request.setRequestId(referencesSubscribeId);
        request.setObjectId(transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.setSubscribe(true);
        request.addDataItem("property", "transaction_references");

        Log.d(logTag, "subscribeReferences(), req={}", request);
        binderSdk.sendLongRequest(request);
    }

    /**
     * The object id comes from the transaction given to init, but the item id comes from the
     * transaction argument. The request also carries the step id, the action's mId as btn_id and
     * the status code. Results are reported the same way as in updateExpirationDate.
     */
    @Override
    public void submitStep(@NonNull BinderTransaction transaction,
                           @NonNull BinderTransaction.Step step,
                           @NonNull BinderTransaction.StepAction action,
                           int statusCode, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.addDataItem("step_id", step.getId());
        request.addDataItem("btn_id", action.mId);
        request.addDataItem("status", statusCode);

        Log.d(logTag, "submit step, req={}", request);
        binderSdk.sendRequest(request, (rsp, reqId) -> {
            Log.d(logTag, "submit step, resp={}", rsp);
            if (callback == null) {
                return;
            }

            if (rsp.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        });
    }

    /**
     * Same request shape as submitStep, but with no action or status; the optional callback is
     * answered the same way.
     */
    @Override
    public void reopenStep(@NonNull BinderTransaction transaction,
                           @NonNull BinderTransaction.Step step,
                           @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("REOPEN_TRANSCATION_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.transaction.getObjectId());
        request.setItemId(transaction.getId());
        request.addDataItem("step_id", step.getId());

        Log.d(logTag, "reopen step, req={}", request);
        binderSdk.sendRequest(request, (rsp, reqId) -> {
            Log.d(logTag, "reopen step, resp={}", rsp);
            if (callback == null) {
                return;
            }

            if (rsp.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        });
    }
}
