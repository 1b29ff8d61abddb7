/*
 * Mutable action description whose steps are turned into a JSON array on demand.
 */
package com.belrazo.binder.model.vo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ActionData {
    public int type;
    public String title = "";
    public String description = "";
    public long dueDate;
    /**
     * Starts empty with room for two steps; steps2Json returns an empty array while the list is
     * empty.
     */
    public List<ActionStep> steps = new ArrayList<ActionStep>(2);

    /**
     * Keeps list order: each step's own toJson result becomes the next array element.
     */
    public JSONArray steps2Json(){
        JSONArray result = new JSONArray();
        for(ActionStep step : steps){
            result.put(step.toJson());
        }
        return result;
    }

    @Override
    public String toString() {
        return "ActionData{" +
                "type=" + type +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", dueDate=" + dueDate +
                ", steps=" + steps +
                '}';
    }
}
