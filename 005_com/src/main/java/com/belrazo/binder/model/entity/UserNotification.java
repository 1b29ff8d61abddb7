/*
 * Parses a push notification stored as JSON strings in the "aps" and "request" properties. Each
 * JSON string is parsed at most once into a cached object, and an empty object is cached when
 * parsing fails. The getters walk into the request's "board", "user" or "group" objects and read
 * the first entry of an array. They return -1 or "" when a level is missing.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserNotification extends EntityBase {
    /**
     * Null means not yet computed; each cache is filled on its first use.
     */
    private Long createdTimeCache = null;
    private JSONObject alert = null;
    private JSONObject requestObject = null;

    public UserNotification(String objId, String id) {
        super(objId, id);
    }

    @NonNull
    private JSONObject getAlert() {
        if (alert == null) {
            String jsonStr = getProperty("aps");
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject apsJson = new JSONObject(jsonStr);
                    alert = apsJson.optJSONObject("alert");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (alert == null)
                alert = new JSONObject();
        }

        return alert;
    }

    @NonNull
    private JSONObject getRequestObject() {
        if (requestObject == null) {
            String jsonStr = getProperty("request");
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject apsJson = new JSONObject(jsonStr);
                    requestObject = apsJson.optJSONObject("object");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (requestObject == null)
                requestObject = new JSONObject();
        }

        return requestObject;
    }

    public String getBoardID() {
        JSONObject binderJSON = getRequestObject().optJSONObject("board");
        // Returns "" when the request has no "board" object or the board has no id.
        return binderJSON != null ? binderJSON.optString("id", "") : "";
    }

    public long getCreatedTime() {
        if (createdTimeCache == null) {
            // Read once; later changes to the property are not seen.
            createdTimeCache = getPropertyLongValue("created_time");
        }
        return createdTimeCache;
    }

    public long getESignSequence() {
        // Takes only the first signature entry; -1 when the board or signatures are missing, the
        // array is empty or the entry has no sequence.
        JSONObject binderJSON = getRequestObject().optJSONObject("board");
        if (binderJSON != null) {
            JSONArray signatureJson = binderJSON.optJSONArray("signatures");
            if (signatureJson != null && signatureJson.length() > 0) {
                return signatureJson.optJSONObject(0).optLong("sequence", -1);
            }
        }

        return -1;
    }

    public long getFeedSequence() {
        JSONObject binderJSON = getRequestObject().optJSONObject("board");
        if (binderJSON != null) {
            JSONArray feedJSON = binderJSON.optJSONArray("feeds");
            if (feedJSON != null && feedJSON.length() > 0) {
                return feedJSON.optJSONObject(0).optLong("sequence", -1);
            }
        }

        return -1;
    }

    public String[] getLocArgs() {
        // A missing "loc_args" gives an empty array; each entry goes through optString, so a null
        // entry becomes "" and numbers become their text.
        JSONArray argsJson = getAlert().optJSONArray("loc_args");
        if (argsJson == null) {
            return new String[0];
        }

        String[] locArgs = new String[argsJson.length()];
        for (int i = 0; i < argsJson.length(); i++) {
            locArgs[i] = argsJson.optString(i, "");
        }

        return locArgs;
    }

    public String getLocKey() {
        return getAlert().optString("loc_key", "");
    }

    public long getRelationSequence() {
        // Looks under "user" rather than "board", taking the sequence of the first relation.
        JSONObject binderJSON = getRequestObject().optJSONObject("user");
        if (binderJSON != null) {
            JSONArray feedJSON = binderJSON.optJSONArray("relations");
            if (feedJSON != null && feedJSON.length() > 0) {
                return feedJSON.optJSONObject(0).optLong("sequence", -1);
            }
        }

        return -1;
    }

    public String getTeamID() {
        JSONObject teamJSON = getRequestObject().optJSONObject("group");
        return teamJSON != null ? teamJSON.optString("id", "") : "";
    }

    public long getToDoSequence() {
        JSONObject binderJSON = getRequestObject().optJSONObject("board");
        if (binderJSON != null) {
            JSONArray feedJSON = binderJSON.optJSONArray("todos");
            if (feedJSON != null && feedJSON.length() > 0) {
                return feedJSON.optJSONObject(0).optLong("sequence", -1);
            }
        }

        return -1;
    }

    public long getTransactionSequence() {
        JSONObject binderJSON = getRequestObject().optJSONObject("board");
        if (binderJSON != null) {
            JSONArray jsonArray = binderJSON.optJSONArray("transactions");
            if (jsonArray != null && jsonArray.length() > 0) {
                return jsonArray.optJSONObject(0).optLong("sequence", -1);
            }
        }

        return -1;
    }

    public String getTransactionType() {
        // Returns the type of the first transaction only, or "" when there is none.
        JSONObject binderJSON = getRequestObject().optJSONObject("board");
        if (binderJSON != null) {
            JSONArray jsonArray = binderJSON.optJSONArray("transactions");
            if (jsonArray != null && jsonArray.length() > 0) {
                return jsonArray.optJSONObject(0).optString("type", "");
            }
        }

        return "";
    }

    public boolean isFileRequestAssignToYou() {
        // Only the first transaction's first step is checked; true when its assignee user id
        // equals the current user's id.
        JSONObject binderJSON = getRequestObject().optJSONObject("board");
        if (binderJSON != null) {
            JSONArray stepsJSON = binderJSON.optJSONArray("transactions");
            if (stepsJSON != null && stepsJSON.length() > 0) {
                JSONArray assigneesJSON = stepsJSON.optJSONObject(0).optJSONArray("steps");
                if (assigneesJSON != null && assigneesJSON.length() > 0) {
                    JSONObject assigneeJSON = assigneesJSON.optJSONObject(0).optJSONObject(
                            "assignee");
                    JSONObject userJSON = assigneeJSON != null ? assigneeJSON.optJSONObject("user")
                            : null;
                    if (userJSON != null && userJSON.optString("id", "").equals(
                            MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public String getItemId(long sequence) {
        // Zero-pads the sequence to twelve digits after a fixed prefix, so 42 gives
        // "00000000-0000-0000-0000-000000000042".
        return String.format("00000000-0000-0000-0000-%012d", sequence);
    }
}
