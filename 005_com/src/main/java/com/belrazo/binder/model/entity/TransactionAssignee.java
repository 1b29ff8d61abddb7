/*
 * Represents one assignee of a transaction: its status, update time, cached actor member, and the
 * action buttons parsed from a JSON array stored in the buttons property.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionAssignee extends EntityBase {
    private BinderMember cachedActor;

    public Action[] getActions(){
        Action[] actions = null;
        // Returns null when buttons is null or empty. Each element's text, payload, btn_type and
        // ui_style become an Action, and optString reads a missing key as an empty string.
        String btns = super.getProperty("buttons");
        if(!StringUtils.isEmpty(btns)){
            try {
                JSONArray jArray = new JSONArray(btns);
                actions = new Action[jArray.length()];
                for(int i=0; i < jArray.length(); i++){
                    JSONObject jObj = jArray.getJSONObject(i);
                    Action action= new Action();
                    action.text = jObj.optString("text");
                    action.payload = jObj.optString("payload");
                    action.btnType = jObj.optString("btn_type");
                    action.uiStyle = jObj.optString("ui_style");
                    actions[i] = action;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return actions;
    }

    public int getStatus(){
        return super.getPropertyIntValue("status");
    }

    public BinderMember getActor() {
        // The actor wrapper is rebuilt only when the actor id changes and cleared when the id is
        // empty.
        String id = super.getProperty("actor");
        if (!StringUtils.isEmpty(id)) {
            if (cachedActor == null
                    || !StringUtils.equals(cachedActor.getId(), id)) {
                cachedActor = new BinderMember();
                cachedActor.setId(id);
                cachedActor.setObjectId(mObjectId);
            }
        } else {
            cachedActor = null;
        }

        return cachedActor;
    }

    /**
     * An inner, non-static class, so each Action keeps a reference to the assignee that created
     * it.
     */
    public class Action{
        public String text;
        public String payload;
        public String btnType;
        public String uiStyle;
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }
}
