/*
 * Exposes a checklist template's name, creator and task names, each read from the properties held
 * by its base entity.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChecklistTemplate extends EntityBase {

    public String getName(){
        return super.getProperty("name");

    }

    public BinderMember getCreator() {
        String id = super.getProperty("checklist_creator");
        BinderMember creator = null;
        // An empty or missing creator id yields null; otherwise the member gets this template's
        // object id.
        if (!StringUtils.isEmpty(id)) {
            creator = new BinderMember();
            creator.setId(id);
            creator.setObjectId(mObjectId);
        }
        return creator;
    }

    public List<String> getTasks(){
        // The list is returned as obtained.
        ArrayList<String> taskNames = super.getPropertyStringArrayValue("tasks");
        return taskNames;
    }


}
