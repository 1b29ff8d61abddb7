/*
 * Parses one response string into a JSONObject, keeping the raw text. It maps the code string to a
 * ResponseCodeType and exposes the state, request id, data, error details and string arrays. The
 * int-code constructor substitutes a canned JSON body when the native layer returns nothing. If
 * the text is empty or malformed, json and codeType stay null, so every getter returns its empty
 * default and every isRequest check is false.
 */
package com.belrazo.isdk.protocol;

import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
    /**
     * Raw code and state strings from the body, null when the key is absent or parsing failed.
     */
    public String responseCode;
    public String responseState;
    public String responseStr;

    public enum ResponseCodeType {
        SUCCESS,
        ERROR,
        PENDING,
        NONE,
    }

    public enum ResponseErrorCode {

    }

    /**
     * Numeric codes accepted only by the (int, String) constructor to choose a canned body.
     */
    public static final int RESPONSE_CODE_SUCCESS = 10000;
    public static final int RESPONSE_CODE_PENDING = 10001;
    public static final int RESPONSE_CODE_ERROR = 10002;
    public static final int RESPONSE_CODE_NONE = 0;
    private ResponseCodeType codeType;

    private JSONObject json;

    /**
     * Canned bodies whose code values are exactly the strings resolveCodeType recognises.
     */
    private static final String PENDING_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_PENDING");
    private static final String SUCCESS_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_SUCCESS");
    private static final String FAILED_JSON = String.format("{\"code\": \"%s\"}", "RESPONSE_FAILED");

    /**
     * Yields a response whose code type is SUCCESS and which carries no data.
     */
    public JsonResponse() {
        this(SUCCESS_JSON);
    }

    /**
     * An empty string skips parsing, leaving codeType null, so no isRequest check is true.
     */
    public JsonResponse(String response) {
        responseStr = response;

        if (!TextUtils.isEmpty(response)) {
            parseJson();
        }
    }

    public JsonResponse(int errorCode, String response) {
        // The literal text null plus a newline is handled like an empty body. For example, code
        // 10001 with an empty string becomes the pending body, and any code other than 10000 or
        // 10001 becomes the failed body.
        if (TextUtils.isEmpty(response) || response.equals("null\n")) {
            if (errorCode == RESPONSE_CODE_PENDING) {
                response = PENDING_JSON;
            } else if (errorCode == RESPONSE_CODE_SUCCESS) {
                response = SUCCESS_JSON;
            } else {
                response = FAILED_JSON;
            }
        }
        if(response.equals("null\n")){
            Log.e("JsonResponse", "JsonResponse response is INVALID_RESP, need check internal SDK!" );
        }
        responseStr = response;
        parseJson();
    }

    private void parseJson() {
        try {
            // On a JSONException json stays null, and codeType stays null with it.
            json = new JSONObject(responseStr);
            if (json.has("code")) {
                responseCode = json.optString("code", null);
                resolveCodeType();
            }
            if (json.has("state")) {
                responseState = json.optString("state", null);
                // Writes the state back as a string, so a numeric state 3 reads back as "3" from
                // the stored json.
                json.put("state", responseState);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void resolveCodeType() {
        switch (responseCode) {
            case "RESPONSE_SUCCESS":
                codeType = ResponseCodeType.SUCCESS;
                break;
            case "RESPONSE_FAILED":
                codeType = ResponseCodeType.ERROR;
                break;
            case "RESPONSE_PENDING":
                codeType = ResponseCodeType.PENDING;
                break;
            // Any code string other than the three known ones counts as NONE, which is neither
            // done nor pending.
            default:
                codeType = ResponseCodeType.NONE;
                break;
        }
    }

    public String getState() {
        return responseState;
    }


    public ResponseCodeType getCodeType() {
        return codeType;
    }

    /**
     * PENDING, NONE and an unset code type all count as not done.
     */
    public boolean isRequestDone() {
        return codeType == ResponseCodeType.SUCCESS || codeType == ResponseCodeType.ERROR;
    }

    public boolean isRequestSuccess() {
        return codeType == ResponseCodeType.SUCCESS;
    }

    public boolean isRequestPending() {
        return codeType == ResponseCodeType.PENDING;
    }

    @Override
    public String toString() {
        return responseStr;
    }

    public JsonResponseData getDatas() {
        if (null == json)
            return null;

        JSONObject dataObj = json.optJSONObject("data");
        if (null != dataObj) {
            return new JsonResponseData(dataObj);
        }

        return null;
    }

    public String getRequestId() {
        if (null == json) {
            return null;
        }

        // With no fallback given, optString returns an empty string, not null, when request_id is
        // absent.
        return json.optString("request_id");
    }

    /**
     * Returns null, not an empty array, when json is missing, the key is absent or the array is
     * empty. For ["a","b"] it returns {"a","b"}.
     */
    public String[] stringArrayValueWithKey(String key){
        String[] values = null;
        if (null == json) {
            return values;
        }
        JSONArray tempArray = json.optJSONArray(key);
        if (null != tempArray && tempArray.length() > 0) {
            values = new String[tempArray.length()];
            for (int i = 0; i < values.length; i++) {
                String objString = tempArray.optString(i, null);
                values[i] = objString;
            }
        }

        return values;
    }

    /**
     * get network error information
     *
     * @return error JsonResponseData
     */
    public JsonResponseData getError() {
        if (null == json)
            return null;

        JSONObject errorJsonObj = json.optJSONObject("error");
        if (null != errorJsonObj) {
            return new JsonResponseData(errorJsonObj);
        }

        return null;
    }

    /**
     * server error code
     *
     * @return error code
     */
    public int getErrorCode() {
        if (null == json)
            return 0;

        // Returns 0 when there is no error object or it lacks a numeric detail_code, so 0 also
        // means no code.
        JSONObject errorJsonObj = json.optJSONObject("error");
        if (null != errorJsonObj) {
            return errorJsonObj.optInt("detail_code", 0);
        }

        return 0;
    }

    /**
     * error code description
     *
     * @return error code description
     */
    public String getErrorDescription() {
        if (null == json)
            return null;

        JSONObject errorJsonObj = json.optJSONObject("error");
        if (null != errorJsonObj) {
            return errorJsonObj.optString("description");
        }

        return null;
    }
}
