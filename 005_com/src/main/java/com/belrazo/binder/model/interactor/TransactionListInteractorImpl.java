/*
 * Implements transaction operations for one binder by building JsonRequest objects and sending
 * them through the binder SDK. init stores the binder whose id becomes the object id of every
 * request, so it must run before the other calls. Each request gets a random UUID as its request
 * id and is then filled with data items. In the response handler, success maps to onCompleted with
 * a result built from the response data, and anything else maps to onError with the server's code
 * and description. Every method accepts a null callback and then simply reports nothing.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.SdkErrors;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.ActionData;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListInteractorImpl implements TransactionListInteractor {
    private static final String TAG = "TransactionListInteractor";

    /**
     * The SDK handle is fetched once per instance, and every request in this class goes out
     * through it.
     */
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Set by init and not final, so a later init call redirects all following requests to another
     * binder.
     */
    private BinderObject binderObject;

    @Override
    public void init(BinderObject binderObject) {
        this.binderObject = binderObject;
    }

    @Override
    public void createTransaction(@NonNull ActionData actionData, final Interactor.Callback<BinderTransaction> callback) {
        Log.d(TAG, "createTransaction: actionData={}", actionData);

        // Without init there is no object id to send. The caller gets SDK_ERROR_INVALID_OBJECT at
        // once, and no request is built.
        if (binderObject == null) {
            Log.w(TAG, "createTransaction: invalid binder object");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_OBJECT, "invalid binder object");
            }
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());

        request.addDataItem("type", actionData.type);
        // Title and description are trimmed, so "  Sign form " is sent as "Sign form".
        request.addDataItem("title", actionData.title.trim());
        request.addDataItem("sub_title", actionData.description.trim());
        // transaction due-date
        request.addDataItem("expiration_date", actionData.dueDate);
        // transaction status
        request.addDataItem("status", 10);
        request.addDataItem("steps", actionData.steps2Json());

        binderSdk.sendRequest(request, (jsonResponse, error) -> {
            // Success is judged by the response code type. Any other type goes to onError with the
            // server's code and description.
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderTransaction transaction = null;
                JsonResponseData dataObject = jsonResponse.getDatas();
                // If the response has no data, the callback still gets onCompleted, but with a
                // null transaction. Otherwise the transaction is rebuilt from the bound binder's
                // id and the returned transaction_id.
                if (dataObject != null) {
                    final String transactionId = dataObject.stringValueWithKey("transaction_id");
                    transaction = BinderTransaction.fromBinder(binderObject.getObjectId(), transactionId);
                }
                if (callback != null) {
                    callback.onCompleted(transaction);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addAttachmentTo(@Nullable BinderObject binderObject, @NonNull BinderTransaction transaction, @NonNull BinderFile file, Interactor.Callback<List<BinderReference>> callback) {
        Log.d(TAG, "addAttachmentTo: ");

        // Wraps the single file in a one-element list and defers to the list overload, so all
        // checks and the request are built in one place.
        addAttachmentTo(binderObject, transaction, Arrays.asList(file), callback);
    }

    @Override
    public void addAttachmentTo(@Nullable BinderObject binderObject, @NonNull BinderTransaction transaction, @NonNull List<BinderFile> files, Interactor.Callback<List<BinderReference>> callback) {
        Log.d(TAG, "addAttachmentTo: ");

        // This checks the bound field, not the nullable parameter that shadows it. The parameter
        // only chooses the destination board further down.
        if (this.binderObject == null) {
            Log.w(TAG, "addAttachmentTo: invalid binder object");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_OBJECT, "invalid binder object");
            }
            return;
        }

        if (transaction == null) {
            Log.d(TAG, "addAttachmentTo: invalid transaction object");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid transaction object");
            }
            return;
        }

        // An empty list is refused just like null, so no request is ever sent without files.
        if (files == null || files.isEmpty()) {
            Log.d(TAG, "addAttachmentTo: invalid file objects");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid file objects");
            }
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.binderObject.getObjectId());

        // The destination falls back to the bound binder. With a null binder argument, to_board_id
        // equals the request's own object id.
        request.addDataItem("to_board_id", binderObject == null ? this.binderObject.getObjectId() : binderObject.getObjectId());
        request.addDataItem("transaction_sequence", transaction.getSequence());

        // Only file ids are sent, in the order of the input list.
        List<String> fileIds = new ArrayList<>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        request.addDataItem("files", fileIds);

        binderSdk.sendRequest(request, (jsonResponse, error) -> {
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                // Each returned reference id becomes a BinderReference that carries only that id
                // and the transaction's object id. If the data or the array is missing, the
                // callback receives an empty list on success, not null.
                List<BinderReference> references = new ArrayList<>();
                JsonResponseData dataObject = jsonResponse.getDatas();
                if (dataObject != null) {
                    List<String> referenceIds = dataObject.stringArrayValueWithKey("transaction_references");
                    if (referenceIds != null) {
                        for (String referenceId : referenceIds) {
                            BinderReference reference = new BinderReference();
                            reference.setId(referenceId);
                            reference.setObjectId(transaction.getObjectId());
                            references.add(reference);
                        }
                    }
                }
                if (callback != null) {
                    callback.onCompleted(references);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void copyTransactionTo(@NonNull BinderTransaction transaction, BinderObject dstBinder, Interactor.Callback<BinderTransaction> callback) {
        // Passes null assignees, so the request is sent without a steps item.
        copyTransactionTo(transaction, dstBinder, null, callback);
    }

    @Override
    public void copyTransactionTo(@NonNull BinderTransaction transaction, @NonNull BinderObject dstBinder, List<BinderMember> assignees, Interactor.Callback<BinderTransaction> callback) {
        Log.d(TAG, "copyTransactionTo: ");

        // These checks run before any request is built and answer with SDK_ERROR_INVALID_REQUEST.
        if (transaction == null) {
            Log.w(TAG, "copyTransactionTo: invalid transaction object");
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid transaction object");
            }
            return;
        }

        if (dstBinder == null) {
            if (callback != null) {
                callback.onError(SdkErrors.SDK_ERROR_INVALID_REQUEST, "invalid destination binder object");
            }
            return;
        }

        JsonRequest request = new JsonRequest("COPY_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the bound binder, while to_board_id below names the
        // destination binder.
        request.setObjectId(binderObject.getObjectId());

        request.addDataItem("transaction_id", transaction.getId());
        // Steps and assignees are paired by position, and the loop stops at the shorter list. With
        // three steps and two assignees, only the first two steps get an entry. With one step and
        // three assignees, only the first assignee is used.
        if (assignees != null && !assignees.isEmpty()) {
            List<BinderTransaction.Step> steps = transaction.getSteps();
            // A transaction without steps sends no steps item, even when assignees are given.
            if (!steps.isEmpty()) {
                JSONArray stepsArray = new JSONArray();
                try {
                    int i = 0;
                    for (BinderTransaction.Step step : steps) {
                        if (i >= assignees.size()) {
                            break;
                        }
                        JSONObject stepObject = new JSONObject();
                        stepObject.put("step_id", step.getId());
                        stepObject.put("assignee_user_id", assignees.get(i++).getUserId());

                        stepsArray.put(stepObject);
                    }

                    request.addDataItem("steps", stepsArray);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        request.addDataItem("to_board_id", dstBinder.getObjectId());

        binderSdk.sendRequest(request, (jsonResponse, error) -> {
            if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                // The response data is only read when a callback exists. The copy is identified by
                // the destination binder's id plus the returned transaction_id, not by the source
                // binder's id.
                if (callback != null) {
                    BinderTransaction copiedTransaction = null;
                    JsonResponseData dataObject = jsonResponse.getDatas();
                    if (dataObject != null) {
                        copiedTransaction = BinderTransaction.fromBinder(dstBinder.getObjectId(), dataObject.stringValueWithKey("transaction_id"));
                    }
                    callback.onCompleted(copiedTransaction);
                }
            } else {
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteTransaction(@NonNull BinderTransaction transaction, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        // Only the transaction id is sent, scoped to the bound binder.
        request.setObjectId(binderObject.getObjectId());
        request.addDataItem("transaction_id", transaction.getId());
        Log.d(TAG, "delete transaction, req={}", request);

        binderSdk.sendRequest(request, (jsonResponse, error) -> {
            Log.d(TAG, "delete transaction, resp={}", jsonResponse);
            // With no callback, the response is only logged.
            if (callback == null) {
                return;
            }

            // Success here is read from isRequestSuccess rather than from the code type the
            // methods above use, and completion passes no value.
            if (jsonResponse.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
            }
        });
    }

    @Override
    public void deleteAttachment(@NonNull BinderTransaction transaction, @NonNull List<BinderReference> attachmentList, @Nullable Interactor.Callback<Void> callback) {
        // Reference ids are collected in list order. An empty list sends an empty references
        // array.
        List<String> referenceIds = new ArrayList<>(attachmentList.size());
        for (BinderReference reference : attachmentList) {
            referenceIds.add(reference.getId());
        }

        JsonRequest request = new JsonRequest("DELETE_TRANSACTION_REFERENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderObject.getObjectId());
        // Unlike the other requests, this one names the transaction through the item id rather
        // than through a data item.
        request.setItemId(transaction.getId());
        request.addDataItem("references", referenceIds);
        Log.d(TAG, "delete attachment, req={}", request);

        binderSdk.sendRequest(request, (jsonResponse, error) -> {
            Log.d(TAG, "delete attachment, resp={}", jsonResponse);
            if (callback == null) {
                return;
            }

            if (jsonResponse.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
            }
        });
    }
}
