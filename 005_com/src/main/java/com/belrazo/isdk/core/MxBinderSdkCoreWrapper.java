/*
 * Bridges the SDK core interface to a native library through a handle that nativeInit returns and
 * every other native call takes. init must run first; before that and after cleanup the handle is
 * 0, and each call logs and returns a fixed default instead of reaching native code. Requests go
 * out as JSON text or its bytes. The native reply carries a bracketed return code, which
 * sendRequest splits off. Later replies reach onResponse, which routes them by request id to
 * listeners kept in a map. Other public methods hand recurrence, keychain password and
 * file-descriptor work to pluggable Java providers or the Android content resolver.
 */
package com.belrazo.isdk.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * <div class="h2">SDK Core wrapper.</div>
 */
public class MxBinderSdkCoreWrapper implements MxBinderSdkCore {
    private static final String TAG = "MxBinderSdkCoreWrapper";

    /**
     * Handle returned by nativeInit; 0 means not initialized or already cleaned up, and every
     * native-backed method checks it before calling down.
     */
    private long nativePointer = 0;
    /**
     * Saved by init and read only by GetFileDescriptor to reach the content resolver; while it is
     * null, that method reports an empty descriptor.
     */
    private Context context = null;
    /**
     * Keychain provider set through setMxBinderSdbDbImpl; while it is null, the three keychain
     * methods return an empty string or false.
     */
    private MxBinderSDKDB dbPassProvider;
    /**
     * Set through setIcalParserImpl; while it is null, onGetRecurrenceEvents returns null.
     */
    private IcalParser icalParser;
    /**
     * Keyed by request id; registering again under the same id replaces the earlier listener, and
     * cleanup empties the map.
     */
    private HashMap<String, OnCoreResponseListener> responseListeners = new HashMap<String, MxBinderSdkCore.OnCoreResponseListener>();
    /**
     * Static, so every wrapper instance shares it: setting it through any path affects all
     * instances, and cleanup on any one of them reports onRequestListCleared and then detaches it.
     */
    private static OnRequestChangeListener requestChangeListener = null;

    /**
     * init treats a 0 result as failure.
     */
    private native long nativeInit(BinderSdkConfig config);

    private native void nativeUninit(long native_pointer);

    private native long nativeReconnectWithProxy(
            long native_pointer,
            boolean reachable, boolean bMcs, boolean reconnectWithoutProxy, boolean reconnect,
            boolean bypass, int uProxyType, String stURL, int port,
            boolean bAuth, String stAuth, String stPassword);

    /**
     * The returned text has the "[code]json" form that sendRequest splits apart.
     */
    private native String nativeSendRequest(long native_pointer, String requestJson, String requestId);

    private native String nativeSendBinaryRequest(long native_pointer, byte[] requestBinary, String requestId);

    private native boolean nativeGetPropertyBoolValue(long native_pointer, String objectId, String prefix, String key);

    private native String nativeGetPropertyStringValue(long native_pointer, String objectId, String prefix, String key);

    private native long nativeGetPropertyUInt64Value(long native_pointer, String objectId, String prefix, String key);

    private native int nativeGetPropertyIntValue(long native_pointer, String objectId, String prefix, String key);

    private native String[] nativeGetPropertyStringArrayValue(long native_pointer, String objectId, String prefix, String key);

    private native long nativeSetReachabilityNetworkStatus(long native_pointer, int status);

    public MxBinderSdkCoreWrapper() {

    }

    @Override
    public boolean init(Context context, BinderSdkConfig config) {
        com.belrazo.isdk.util.Log.d(TAG, "config=" + config + ", context=" + context);

        // save the context
        this.context = context;
        // init the sdk
        nativePointer = nativeInit(config);
        // Returns true only when the native side gave a non-zero handle; the context is stored
        // even when that fails.
        return nativePointer != 0;
    }

    @Override
    public long reconnectWithProxy(boolean reachable, boolean bMcs,
            boolean reconnectWithoutProxy, boolean reconnect, boolean bypass,
            int uProxyType, String stURL, int port, boolean bAuth,
            String stAuth, String stPassword) {
        // Without a handle, this returns RET_INVALID's value, -1, as the status rather than
        // calling native code.
        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "sendRequest invalid native pointer");
            return CoreRetCode.RET_INVALID.getValue();
        }

        return nativeReconnectWithProxy(nativePointer, reachable, bMcs, reconnectWithoutProxy,
                reconnect, bypass, uProxyType, stURL, port, bAuth, stAuth, stPassword);
    }

    @Override
    public void setIcalParserImpl(IcalParser implementation) {
        icalParser = implementation;
    }

    @Override
    public void setMxBinderSdbDbImpl(MxBinderSDKDB implementation) {
        dbPassProvider = implementation;
    }

    @Override
    public void cleanup() {
        com.belrazo.isdk.util.Log.d(TAG, "cleanup mNativePointer=" + this.nativePointer);
        // Resetting the handle to 0 makes a repeated cleanup skip nativeUninit and sends later
        // calls down their invalid-handle paths.
        if (nativePointer != 0) {
            nativeUninit(nativePointer);
            nativePointer = 0;
        }

        // Listeners are dropped even when no handle existed; then the shared change listener is
        // told the list is cleared.
        responseListeners.clear();
        if (requestChangeListener != null) {
            requestChangeListener.onRequestListCleared();
            requestChangeListener = null;
        }
    }

    @Override
    public void registerOnResponseListener(String reqId, OnCoreResponseListener listener) {
        // Null or empty ids are only logged, so no listener is ever stored under them.
        if (!TextUtils.isEmpty(reqId)) {
            Log.d(TAG, "registerOnResponseListener add requestId={}", reqId);
            responseListeners.put(reqId, listener);
        } else {
            com.belrazo.isdk.util.Log.w(TAG, "registerOnResponseListener invalid requestId=" + reqId);
        }
    }

    @Override
    public void unregisterOnResponseListener(String reqId) {
        // The change listener hears onRequestRemoved even when no listener was registered under
        // this id.
        if (!TextUtils.isEmpty(reqId)) {
            Log.d(TAG, "unregisterOnResponseListener remove requestId={}", reqId);
            responseListeners.remove(reqId);

            if (requestChangeListener != null) {
                requestChangeListener.onRequestRemoved(reqId);
            }
        } else {
            com.belrazo.isdk.util.Log.w(TAG, "unregisterOnResponseListener invalid requestId=" + reqId);
        }
    }

    /**
     * Because the field is static, this listener serves every instance until a cleanup clears it.
     */
    public static void setOnRequestChangeListener(
            MxBinderSdkCore.OnRequestChangeListener listener) {
        Log.d(TAG, "setOnRequestChangeListener: listener={}", listener);
        requestChangeListener = listener;
    }

    @Override
    public CoreRequestResult sendRequest(JsonRequest request, boolean binary) {
        Log.d(TAG, "sendRequest: request={}", request);

        // Both checks return RET_INVALID with an empty body before any native call, so the change
        // listener is not notified of such requests.
        if (null == request || TextUtils.isEmpty(request.getRequestId())) {
            com.belrazo.isdk.util.Log.e(TAG, "sendRequest invalid Request or requestId");
            return new CoreRequestResult(CoreRetCode.RET_INVALID.getValue(), "");
        }

        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "sendRequest invalid native pointer");
            return new CoreRequestResult(CoreRetCode.RET_INVALID.getValue(), "");
        }

        String requestJson = request.toString();

        String response;

        // Binary mode sends the same JSON text as bytes, encoded with the platform default
        // charset.
        if (binary) {
            byte[] requestBinary = requestJson.getBytes();
            response = nativeSendBinaryRequest(nativePointer, requestBinary, request.getRequestId());
        } else {
            response = nativeSendRequest(nativePointer, requestJson, request.getRequestId());
        }

        // The change listener is told of the request after the native call returns, whatever the
        // return code.
        if (requestChangeListener != null) {
            requestChangeListener.onRequestAdded(request);
        }

        // the native response is formatted as "[retCode]responseJson"
        long retCode = Long.parseLong(response.substring(1, response.indexOf("]")));
        // For a reply "[10001]{...}", the code parsed above is 10001 and the body is everything
        // after the first ']', giving RET_PENDING with body "{...}"; a code outside the enum, such
        // as 5, becomes RET_INVALID through fromValue.
        String responseResult = response.substring(response.indexOf("]") + 1);

        CoreRequestResult requestResult =
                new CoreRequestResult((int)retCode, responseResult);

        return requestResult;
    }

    @Override
    public boolean getPropertyBoolValue(String objectId, String prefix, String key) {
        // Null key or objectId gives false, and so does a missing handle; a null prefix is passed
        // down as an empty string. The other property getters follow the same order of checks.
        if (key == null || objectId == null) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyBoolValue invalid objectId or propertyName!");
            return false;
        }

        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyBoolValue invalid native pointer");
            return false;
        }

        if (prefix == null) {
            prefix = "";
        }
        return nativeGetPropertyBoolValue(nativePointer, objectId, prefix, key);
    }

    @Override
    public String getPropertyStringValue(String objectId, String prefix, String key) {
        // Returns null for bad input or no handle, so callers must be ready for null.
        if (key == null || objectId == null) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyStringValue invalid objectId or propertyName!");
            return null;
        }

        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyStringValue invalid native pointer");
            return null;
        }

        if (prefix == null) {
            prefix = "";
        }
        return nativeGetPropertyStringValue(nativePointer, objectId, prefix, key);
    }

    @Override
    public long getPropertyLongValue(String objectId, String prefix, String key) {
        // -1 is the result for bad input or no handle.
        if (key == null || objectId == null) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyLongValue invalid objectId or propertyName!");
            return -1;
        }

        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyLongValue invalid native pointer");
            return -1;
        }

        if (prefix == null) {
            prefix = "";
        }
        return nativeGetPropertyUInt64Value(nativePointer, objectId, prefix, key);
    }

    @Override
    public int getPropertyIntValue(String objectId, String prefix, String key) {
        // -1 is the result for bad input or no handle.
        if (key == null || objectId == null) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyIntValue invalid objectId or propertyName!");
            return -1;
        }

        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyIntValue invalid native pointer");
            return -1;
        }

        if (prefix == null) {
            prefix = "";
        }
        return nativeGetPropertyIntValue(nativePointer, objectId, prefix, key);
    }

    @Override
    public ArrayList<String> getPropertyStringArrayValue(String objectId, String prefix,String key) {
        // Returns null for bad input or no handle.
        if (key == null || objectId == null) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyStringArrayValue invalid objectId or propertyName!");
            return null;
        }

        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "getPropertyStringArrayValue invalid native pointer");
            return null;
        }

        if (prefix == null) {
            prefix = "";
        }
        String[] stringArray = nativeGetPropertyStringArrayValue(nativePointer, objectId, prefix, key);
        // Arrays.asList gives a fixed-size view, so its contents are copied into an ArrayList that
        // callers can grow.
        return new ArrayList<String>(Arrays.asList(stringArray));
    }

    @Override
    public boolean setReachabilityNetworkStatus(int status) {
        if (nativePointer == 0) {
            com.belrazo.isdk.util.Log.e(TAG, "setReachabilityNetworkStatus invalid native pointer");
            return false;
        }

        // True unless the handle is 0 or the native call returns -1; any other native value counts
        // as success.
        return nativeSetReachabilityNetworkStatus(nativePointer, status)!=-1;
    }

    @Override
    public void setOnNativeLogListener(OnNativeLogListener listener) {
        com.belrazo.isdk.util.Log.d(TAG, "setOnNativeLogListener listener=" + listener);
    }

    /**
     * @param response
     *            the response json object
     * @param requestId
     *            the responded request id
     */
    public void onResponse(String response, String requestId) {
        com.belrazo.isdk.util.Log.d(TAG, "onResponse response=" + response + " requestId=" + requestId);
        // Replies with no listener under their id are logged and dropped. The listener is not
        // removed here; removal goes through unregisterOnResponseListener, as
        // sendRequestWithListener does once a reply is done.
        OnCoreResponseListener listener = responseListeners.get(requestId);
        if (listener != null) {
            listener.onResponse(response, requestId);
        }
    }

    public long[] onGetRecurrenceEvents(String timezone, long timestamp, String rrules, String dates,
            long from, long until, boolean inclusive) {
        com.belrazo.isdk.util.Log.d(TAG, "onGetRecurrenceEvents timezone=" + timezone + " start=" + timestamp + " rrule=" + rrules + " exDates=" + dates
                + " periodStart=" + from + " periodEnd=" + until + " includeDTSTart=" + inclusive);
        // Without a parser, the result is null.
        if (icalParser != null) {
            // The parameter order differs from this method's: parse takes rrules and dates before
            // timestamp, so the arguments are reordered here.
            return icalParser.parse(timezone, rrules, dates, timestamp, from, until, inclusive);
        }

        return null;
    }

    public String GetDBPassFromKeyChain(String key) {
        com.belrazo.isdk.util.Log.d(TAG, "GetDBPassFromKeyChain start");
        // Each keychain method delegates to the provider. Without one, this method returns an
        // empty string and the set and remove methods return false.
        if (dbPassProvider != null) {
            return dbPassProvider.GetDBPassFromKeyChain(key);
        }
        return "";
    }

    public boolean SetDBPassToKeyChain(String key, String password) {
        com.belrazo.isdk.util.Log.d(TAG, "SetDBPassToKeyChain start");
        if (dbPassProvider != null) {
            return dbPassProvider.SetDBPassToKeyChain(key, password);
        }
        return false;
    }

    public boolean RemoveDBPassFromKeyChain(String key) {
        com.belrazo.isdk.util.Log.d(TAG, "RemoveDBPassFromKeyChain start");
        if (dbPassProvider != null) {
            return dbPassProvider.RemoveDBPassFromKeyChain(key);
        }
        return false;
    }

    public String GetFileDescriptor(final String boardId, final String path, final String requestId) {
        // Returns an empty string at once. The descriptor is resolved on an IO thread and reported
        // later through a SET_FILE_DESCRIPTOR request that carries the descriptor number or
        // "error".
        ThreadHelper.executeByIo(new ThreadHelper.Task<String>() {
            @Override
            public String doInBackground() throws Throwable {
                Log.d(TAG, "GetFileDescriptor(), path={}, boardId={}, reqId={}", path, boardId, requestId);
                ParcelFileDescriptor fdStub = null;
                Uri uri = Uri.parse(path);
                String fd = "";
                // Without a saved context, both attempts are skipped and fd stays empty, which
                // onSuccess turns into "error".
                if (context != null) {
                    // try to open with file descriptor
                    try {
                        fdStub = context.getContentResolver().openFileDescriptor(uri, "r");
                        if (fdStub != null) {
                            // detachFd hands the raw descriptor number out of the
                            // ParcelFileDescriptor, so the closeQuietly in finally does not close
                            // the descriptor being reported; its receiver now owns it.
                            fd = String.valueOf(fdStub.detachFd());
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, e.getMessage());
                    } finally {
                        IOUtilsCompat.closeQuietly(fdStub);
                    }

                    // try to open with asset file descriptor
                    if (TextUtils.isEmpty(fd)) {
                        // Asset descriptors are tried only when the plain open produced nothing,
                        // for example when it threw FileNotFoundException.
                        Log.i(TAG, "GetFileDescriptor(), try to open with asset");
                        AssetFileDescriptor assetFdStub = null;
                        try {
                            assetFdStub = context.getContentResolver()
                                    .openAssetFileDescriptor(uri, "r");
                            if (assetFdStub != null && assetFdStub.getParcelFileDescriptor() != null) {
                                // Same ownership hand-off as above: the descriptor is detached
                                // from the wrapped ParcelFileDescriptor before the asset
                                // descriptor is closed.
                                fd = String.valueOf(assetFdStub
                                        .getParcelFileDescriptor().detachFd());
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, e.getMessage());
                        } finally {
                            IOUtilsCompat.closeQuietly(assetFdStub);
                        }
                    }
                }
                Log.d(TAG, "GetFileDescriptor(), return={}", fd);

                return fd;
            }

            @Override
            public void onSuccess(String result) {
                String fd = "";
                // An empty result means neither open produced a descriptor, and it becomes
                // "error".
                if (TextUtils.isEmpty(result)) {
                    fd = "error";
                } else {
                    fd = result;
                }
                setFileDescriptor(path, fd, boardId, requestId);
            }

            @Override
            public void onCancel() {
                // A cancelled task sends no SET_FILE_DESCRIPTOR request.
                Log.d(TAG, "GetFileDescriptor(), onCancel");
            }

            @Override
            public void onFail(Throwable t) {
                // Any throwable from the background work is reported as "error".
                setFileDescriptor(path, "error", boardId, requestId);
                Log.d(TAG, "GetFileDescriptor(), onFail = {} ", t.getMessage());
                t.printStackTrace();
            }
        });
        return "";
    }

    private void setFileDescriptor(String path, String fd, String boardId, String requestId) {
        // The new request gets a fresh random id, distinct from the original requestId; the
        // original id travels in the data as request_id alongside path and fd.
        Log.d(TAG, "setFileDescriptor(), uri={}, fd={}, boardId={}, reqId={}", path, fd, boardId, requestId);

        JsonRequest jsonRequest = new JsonRequest("SET_FILE_DESCRIPTOR");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(boardId);
        jsonRequest.addDataItem("path", path);
        jsonRequest.addDataItem("fd", fd);
        jsonRequest.addDataItem("request_id", requestId);
        // The reply to this request is only logged.
        sendRequestWithListener(jsonRequest, false, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                Log.d(TAG, "setFileDescriptor(), response={}", response);
            }
        });
    }

    /**
     * Registers the listener before sending, so a reply that arrives after sendRequest returns
     * still reaches it. The synchronous result is then handled the same way: a done reply notifies
     * and unregisters, while a pending reply notifies only when the request reports progress.
     */
    private JsonResponse sendRequestWithListener(final JsonRequest request, boolean binary, final MxBinderSdk.OnResponseListener listener){
        Log.d(TAG, "sendRequest: request={}", request);

        registerOnResponseListener(request.getRequestId(), new OnCoreResponseListener() {
            @Override
            public void onResponse(final String responseJson, final String requestId) {
                Log.d(TAG, "sendRequest: response={}", responseJson);

                final JsonResponse response = new JsonResponse(responseJson);
                if (response.isRequestDone()) {
                    if (listener!=null) {
                        listener.onResponse(response, requestId);
                    }

                    // Unregistering on done removes the map entry and informs the change listener;
                    // pending replies keep the entry so later replies still arrive.
                    unregisterOnResponseListener(requestId);
                } else if (response.isRequestPending()) {
                    if (listener != null && request.isReportProgress()) {
                        listener.onResponse(response, request.getRequestId());
                    }
                }
            }
        });
        final MxBinderSdkCore.CoreRequestResult result = sendRequest(request,binary);

        // Wraps the synchronous code and body in a JsonResponse so that the same done and pending
        // tests apply.
        final JsonResponse response = new JsonResponse(result.getCode().getValue(), result.getResponse());
        if (response.isRequestDone()) {
            // notify the done request
            if (listener!=null) {
                listener.onResponse(response, request.getRequestId());
            }

            // unregister it
            unregisterOnResponseListener(request.getRequestId());
        } else if (response.isRequestPending()) {
            // notify the pending
            if (listener != null && request.isReportProgress()) {
                listener.onResponse(response, request.getRequestId());
            }
        }
        // Returns the synchronous response; any later replies arrive only through the listener.
        return response;
    }
}
