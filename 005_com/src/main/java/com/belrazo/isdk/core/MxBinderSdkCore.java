package com.belrazo.isdk.core;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.mxtracer.OnNativeLogListener;

import java.util.ArrayList;

/**
 * <div class="h2">SDK core interface.</div>
 */
public interface MxBinderSdkCore {
    /**
     * Codes 10000 to 10002 are read from the "[code]" prefix of a native response. The wrapper
     * also returns -1 directly when it has no native handle.
     */
    public enum CoreRetCode {
        /* request is done */
        RET_DONE(10000),
        /* request is pending */
        RET_PENDING(10001),
        /* request error happens */
        RET_ERROR(10002),
        /* invalid request */
        RET_INVALID(-1);

        private CoreRetCode(int v) {
            this.value = v;
        }

        private int value;

        /**
         * This scans the four constants. Any value not listed, for example 42, maps to RET_INVALID
         * instead of throwing, so unknown native codes still yield a result.
         */
        static CoreRetCode fromValue(int v) {
            for (CoreRetCode code : CoreRetCode.values()) {
                if (code.getValue() == v) {
                    return code;
                }
            }
            return RET_INVALID;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Class that contains the SDK core processed result object.
     */
    public class CoreRequestResult {
        private CoreRetCode code;
        private String response;

        /**
         * The raw int is converted at once, so an unknown native code reads back only as
         * RET_INVALID.
         */
        public CoreRequestResult(int retCode, String responseJson) {
            this.code = CoreRetCode.fromValue(retCode);
            this.response = responseJson;
        }

        public CoreRetCode getCode() {
            return code;
        }

        public String getResponse() {
            return response;
        }
    }

    /**
     * For the same request id this can fire more than once, for example pending updates before
     * done, until the id is unregistered.
     */
    public interface OnCoreResponseListener {
        public void onResponse(String result, String reqId);
    }

    /**
     * The wrapper holds this listener statically, so one listener sees requests from every wrapper
     * instance.
     */
    public interface OnRequestChangeListener {
        public void onRequestAdded(JsonRequest request);

        public void onRequestRemoved(String requestId);

        public void onRequestListCleared();
    }

    /**
     * Initialize the binder SDK core.
     ** @param context Android context instance.
     ** @param config
     * ...SDK configuration object.
     */
    public boolean init(Context context, BinderSdkConfig config);

    /**
     * Send network reconnect request.
     ** @param reachable   The reachable flag.
     ** @param bMcs   MCS flag.
     ** @param reconnectWithoutProxy The reconnect without proxy flag.
     ** @param reconnect   Reconnect flag.
     *  @param bypass   bypass setting for proxy
     ** @param uProxyType   Proxy type
     ** @param stURL   Proxy address
     ** @param port   port
     *  @param bAuth   Proxy authentication
     ** @param stAuth   Proxy basic auth string
     ** @param stPassword   Proxy auth password string
     ** @return
     * ...Network reconnection request process status.
     */
    public long reconnectWithProxy(
            boolean reachable, boolean bMcs, boolean reconnectWithoutProxy, boolean reconnect,
            boolean bypass, int uProxyType, String stURL, int port,
            boolean bAuth, String stAuth, String stPassword);

    /**
     * Set customized ical parser implementation.
     * @param implementation The ical parser implementation object.
     */
    void setIcalParserImpl(IcalParser implementation);

    /**
     * Set customized MxBinderSdb DB implementation.
     * @param implementation The MxBinderSDKDB implementatin object.
     */
    void setMxBinderSdbDbImpl(MxBinderSDKDB implementation);

    /**
     * In the wrapper this releases the native core, drops all response listeners and reports then
     * detaches the request change listener.
     */
    public void cleanup();

    /**
     * Only one listener is kept per id, and registering an id again replaces the earlier listener.
     * The wrapper ignores null or empty ids.
     */
    public void registerOnResponseListener(String reqId, OnCoreResponseListener listener);

    public void unregisterOnResponseListener(String reqId);

    /**
     * Send core request to SDK.
     ** @param request The JSON request object instance.
     *  @param binary The binary data flag, if set, request will be sent out as binary data.
     ** @return
     * ...Request result with return code and response JSON object.
     */
    public CoreRequestResult sendRequest(JsonRequest request, boolean binary);

    /**
     * Get bool type property from BinderSDK core.
     ** @param objectId MXCore ID / MXStorage ID.
     * @param prefix Prefix of the key.
     * @param key  Key of the param.
     ** @return
     * ...Bool value for the specified key.
     */
    public boolean getPropertyBoolValue(String objectId, String prefix, String key);

    /**
     * Get string type property from BinderSDK core.
     * @param objectId MXCore ID / MXStorage ID.
     * @param prefix Prefix of the key.
     * @param key Key of the param.
     * @return String value for the specified key.
     */
    public String getPropertyStringValue(String objectId, String prefix, String key);

    /**
     * Get long type property from BinderSDK core.
     * @param objectId MXCore ID / MXStorage ID.
     * @param prefix Prefix of the key.
     * @param key  Key of the param.
     * @return
     * ...Long value for the specified key.
     */
    public long getPropertyLongValue(String objectId, String prefix, String key);

    /**
     * Get integer type property from BinderSDK core.
     * @param objectId MXCore ID / MXStorage ID.
     * @param prefix Prefix of the key.
     * @param key Key of the param.
     * @return Integer value for the specified key.
     */
    public int getPropertyIntValue(String objectId, String prefix, String key);

    /**
     * Get string array type property from BinderSDK core.
     * @param objectId MXCore ID / MXStorage ID.
     * @param prefix Prefix of the key.
     * @param key Key of the param.
     * @return String array value for the specified key.
     */
    public ArrayList<String> getPropertyStringArrayValue(String objectId, String prefix, String key);

    /**
     * Call this method when network status changed.
     * @param status
     * @return true if success
     */
    public boolean setReachabilityNetworkStatus(int status);

    /**
     * Set OnNativeLogListener implementation.
     * @param listener [in] OnNativeLogListener
     * @return None.
     */
    public void setOnNativeLogListener(OnNativeLogListener listener);
}
