/*
 * One step of an action, made of an assignee, its step actions and two int settings, serialised by
 * toJson to a flat JSON object that toString also prints.
 */
package com.belrazo.binder.model.vo;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionStep {
    public BinderMember assignee;
    public List<BinderTransaction.StepAction> actions = new ArrayList<BinderTransaction.StepAction>();
    public int actionStyle;
    public int orderNumber;

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * A null assignee leaves out assignee_user_id. The actions array is stored as its JSON text
     * rather than a nested array, and order_number as a string while action_style stays a number.
     * If a put fails, the exception is printed and the partly filled object is still returned.
     */
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        try {
            UserObject assigneeUser = assignee;
            if(assigneeUser != null) {
                result.put("assignee_user_id", assigneeUser.getUserId());
            }
            JSONArray actionList = new JSONArray();
            for(BinderTransaction.StepAction stepAction: actions){
                actionList.put(stepAction.toJson());
            }
            result.put("actions", actionList.toString());
            result.put("action_style", actionStyle);
            result.put("order_number", String.valueOf(orderNumber));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}
