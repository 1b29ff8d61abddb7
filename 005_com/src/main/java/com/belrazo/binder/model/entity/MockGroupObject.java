/*
 * Builds a group object from a JSON response instead of live SDK data. The constructor derives the
 * integrations array and a name-to-value tags map, then feeds tags, caps and settings into the
 * inherited holders. The getters answer from this JSON, and subscribe, refresh and unsubscribe do
 * nothing. Flags for WeChat, WhatsApp and LINE integrations are computed together on first use and
 * then kept.
 */
package com.belrazo.binder.model.entity;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.util.JSONUtils;
import com.belrazo.isdk.MxBinderSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fake group object.
 */
public final class MockGroupObject extends GroupObject {
    @NonNull
    private final String baseUrl;
    @NonNull
    private final JSONObject groupJson;
    @NonNull
    private final JSONArray integrations;
    @NonNull
    private final JSONObject tagsJson;

    // Use 'Boolean' instead of 'boolean' so that null means "not computed yet".
    private Boolean weChatEnabled = null;
    private Boolean whatsAppEnabled = null;
    private Boolean lineEnabled = null;

    /**
     * Constructor.
     *
     * @param sdk       the Binder SDK instance.
     * @param baseUrl   the server base URL.
     * @param groupJson the group response JSON.
     */
    public MockGroupObject(@NonNull MxBinderSdk sdk, @NonNull String baseUrl,
                           @NonNull JSONObject groupJson) {
        // Passes an empty object ID because no live object backs this group. buildTags has to run
        // after groupJson is assigned, because it reads that field.
        super(sdk, "");
        this.baseUrl = baseUrl;
        this.groupJson = groupJson;

        this.integrations = JSONUtils.optJSONArray(groupJson, "integrations");
        this.tagsJson = buildTags();
        tags.setJson(tagsJson);
        caps.setJson(JSONUtils.optJSONObject(groupJson, "group_caps"));
        settings.setJson(JSONUtils.optJSONObject(groupJson, "group_settings"));
    }

    @Override
    public void subscribe(OnSubscribeListener listener) {
    }

    @Override
    public void refresh(@NonNull String includes) {
    }

    @Override
    public void unsubscribe(OnSubscribeListener listener) {
    }

    @Override
    public String getCaps() {
        if (groupJson == null) {
            return "";
        }
        return JSONUtils.optJSONObject(groupJson, "group_caps").toString();
    }

    @Override
    public String getSettings() {
        if (groupJson == null) {
            return "";
        }
        return JSONUtils.optJSONObject(groupJson, "group_settings").toString();
    }

    @Override
    public String getTags() {
        if (tagsJson == null) {
            return "";
        }
        return tagsJson.toString();
    }

    @Override
    public String getGroupId() {
        return groupJson.optString("id");
    }

    @Override
    public String getName() {
        return groupJson.optString("name");
    }

    @Override
    public String getPolicyUrl() {
        // A positive tac value builds a resource URL: tac 42 with group ID g1 gives baseUrl +
        // "/group/g1/resource/42". A zero, negative or missing tac gives an empty string.
        long tac = groupJson.optLong("tac");
        if (tac > 0) {
            return baseUrl + "/group/" + getGroupId() + "/resource/" + tac;
        }
        return "";
    }

    @Override
    public final int getGroupSubscriptionStatus() {
        // Maps the status string to 100, 200 or 300 for normal, canceled and expired
        // subscriptions; any other or missing status gives 0.
        String status = groupJson.optString("status");
        if ("GROUP_NORMAL_SUBSCRIPTION".equals(status)) {
            return 100;
        }
        if ("GROUP_CANCELED_SUBSCRIPTION".equals(status)) {
            return 200;
        }
        if ("GROUP_EXPIRED_SUBSCRIPTION".equals(status)) {
            return 300;
        }
        return 0;
    }

    @Override
    public String getGroupSupportEmail() {
        // Reads support.user.email; a missing email yields the empty string from optString.
        JSONObject support = JSONUtils.optJSONObject(groupJson, "support");
        JSONObject user = JSONUtils.optJSONObject(support, "user");
        return user.optString("email");
    }

    @Override
    public boolean hasLine() {
        // Any null flag triggers a recompute of all three, so after the first call every flag is
        // set and the integrations are not scanned again.
        if (lineEnabled == null) {
            updateIntegrationFlags();
        }
        return lineEnabled;
    }

    @Override
    public boolean hasWeChat() {
        if (weChatEnabled == null) {
            updateIntegrationFlags();
        }
        return weChatEnabled;
    }

    @Override
    public boolean hasWhatsApp() {
        if (whatsAppEnabled == null) {
            updateIntegrationFlags();
        }
        return whatsAppEnabled;
    }

    private void updateIntegrationFlags() {
        // All flags start false, so an integration type absent from the array stays false.
        // Matching is case-insensitive, and entries that are not JSON objects are skipped.
        weChatEnabled = false;
        whatsAppEnabled = false;
        lineEnabled = false;

        for (int i = 0, c = integrations.length(); i < c; i++) {
            JSONObject obj = integrations.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            String type = obj.optString("type");
            if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                weChatEnabled = true;
            } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                whatsAppEnabled = true;
            } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                lineEnabled = true;
            }
        }
    }

    private JSONObject buildTags() {
        JSONObject tagsJson = new JSONObject();
        // Flattens the tags array into one object keyed by each tag's name, holding its
        // string_value. A later tag with the same name replaces an earlier one, and a
        // JSONException stops processing of the remaining tags.
        JSONArray tags = JSONUtils.optJSONArray(groupJson, "tags");
        for (int i = 0, c = tags.length(); i < c; i++) {
            try {
                JSONObject obj = tags.optJSONObject(i);
                if (obj == null) {
                    continue;
                }

                tagsJson.putOpt(obj.optString("name"), obj.optString("string_value"));
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }

        return tagsJson;
    }
}
