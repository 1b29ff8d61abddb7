/*
 * Sends signature requests to the binder SDK: copying a signature to another board, replacing or
 * deleting its signees, deleting its page elements, and renaming it or changing its template flag.
 * Each method builds one JsonRequest with a fresh random request id and sends it through
 * SdkFactory.getBinderSdk(). The asynchronous reply is mapped onto the optional callback as
 * onCompleted, or as onError with the server's error code and description. No state is kept
 * between calls, so the methods can be called in any order.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SignatureInteractorImpl implements Interactor {
    private static final String TAG = "SignatureInteractorImpl";

    /**
     * Nothing to set up; each call fetches the SDK from SdkFactory when it runs.
     */
    public SignatureInteractorImpl() {

    }

    /**
     * Copies a signature from the given binder to the given board.
     *
     * @param binderId       The source binder id
     * @param boardId        The target board id
     * @param signatureId    The signature id to be copied
     * @param resultCallback Receives the copied signature file, or null if the response carries no id
     */
    public void copyContentLibrary(final String binderId, final String boardId, final String signatureId, final Callback<SignatureFile> resultCallback) {
        // The request targets the source binder as its object, and the signature and destination
        // board travel as data items.
        JsonRequest req = new JsonRequest("COPY_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        req.addDataItem("signature_id", signatureId);
        req.addDataItem("to_board_id", boardId);

        Log.i(TAG, "copyContentLibrary, req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                Log.i(TAG, "copyContentLibrary, response={}", response);

                // Success with an empty signature_id still counts as completion, with null as the
                // result; a new file is scoped to the target board, not the source binder.
                if (response.isRequestSuccess()) {
                    String signatureId = response.getDatas().stringValueWithKey("signature_id");
                    if (!StringUtils.isEmpty(signatureId)) {
                        SignatureFile signatureFile = new SignatureFile();
                        signatureFile.setObjectId(boardId);
                        signatureFile.setId(signatureId);
                        if (resultCallback != null) {
                            resultCallback.onCompleted(signatureFile);
                        }
                    } else {
                        if (resultCallback != null) {
                            resultCallback.onCompleted(null);
                        }
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * api to update the signers of a signature
     */
    public void updateSignatureSigner(String binderId, String signatureId, List<String> newSigntees, List<String> new_user_ids, Callback<Void> resultCallback) {
        JsonRequest req = new JsonRequest("UPDATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The signature is addressed as an item inside the binder object; both lists are sent as
        // given, without checks.
        req.setItemId(signatureId);
        req.addDataItem("signees", newSigntees);
        req.addDataItem("user_ids", new_user_ids);

        Log.i(TAG, "updateSignatureSigner, req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                Log.i(TAG, "updateSignatureSigner, response={}", response);

                if (response.isRequestSuccess()) {
                    if (resultCallback != null) {
                        resultCallback.onCompleted(null);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * api to delete signers from a signature
     *
     * @param signedUserIds signed userIds
     * @param signFile      signature file
     * @param callback      callback
     */
    public void deleteSigner(List<String> signedUserIds, SignatureFile signFile, final Callback<Void> callback) {
        // An empty signee list or a missing file makes the call return after a warning, and the
        // callback is never invoked.
        if (signedUserIds == null || signedUserIds.isEmpty()) {
            Log.w(TAG, "deleteSigner: <signees> cannot be empty!");
            return;
        }
        if (signFile == null) {
            Log.w(TAG, "deleteSigner: < file> cannot be null!");
            return;
        }
        final JsonRequest req = new JsonRequest("DELETE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        // The target comes from the file itself: its id as the item and its object id as the
        // owning binder.
        req.setItemId(signFile.getId());
        req.setObjectId(signFile.getObjectId());
        req.addDataItem("signees", signedUserIds);

        Log.i(TAG, "deleteSigner: req={}", req);
        final MxBinderSdk sdk = SdkFactory.getBinderSdk();
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                // Only the SUCCESS code counts as success; every other code goes to onError.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    public void deleteSignatureElements(String binderId, String signatureId, @NonNull List<BinderPageElement> elements, final Callback<Void> callback) {
        // A null or empty list only logs a warning; nothing is sent and the callback is never
        // called.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }

        final JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signatureId);
        req.setObjectId(binderId);

        // Only element ids are sent, in the order of the given list, with duplicates kept.
        List<String> elementIds = new ArrayList<>();
        for (BinderPageElement e : elements) {
            String elementId = e.getId();
            elementIds.add(elementId);
        }
        req.addDataItem("elements", elementIds);

        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        final MxBinderSdk sdk = SdkFactory.getBinderSdk();
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * update a signature file
     *
     * @param file         signature file to be modified
     * @param name         new name for given signature file, if not changed, set null
     * @param asTemplate   make it as a template or not
     */
    public void updateSignatureFile(@NonNull BinderFile file, String name, boolean asTemplate, Callback<Void> callback) {
        // The file's object id and id address the signature as an item of its binder.
        final JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(file.getObjectId());
        req.setItemId(file.getId());
        // A null or empty name leaves the name field out of the request, while is_template is
        // always sent, so the template flag is set to asTemplate on every call.
        if (!StringUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }

        req.addDataItem("is_template", asTemplate);

        Log.i(TAG, "updateSignatureFile: req={}", req);
        final MxBinderSdk sdk = SdkFactory.getBinderSdk();
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String id) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
}
