/*
 * Exposes a checklist entity's name, creator and tasks from EntityBase properties. Each call
 * builds new BinderMember and ChecklistTask objects that carry only an id and this checklist's
 * object id.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BinderChecklist extends EntityBase {

    /**
     * Returns null when checklist_creator is empty; nothing is cached, so each call returns a
     * distinct object.
     */
    public BinderMember getCreator() {
        BinderMember creator = null;
        String creatorId = super.getProperty("checklist_creator");
        if (!StringUtils.isEmpty(creatorId)) {
            creator = new BinderMember();
            creator.setId(creatorId);
            creator.setObjectId(mObjectId);
        }
        return creator;
    }

    public String getName() {
        return super.getProperty("name");
    }

    public List<ChecklistTask> getTasks() {
        List<ChecklistTask> list = new ArrayList<>();
        // When the tasks property is absent the method returns an empty list rather than null;
        // otherwise the ids keep their stored order.
        ArrayList<String> array = super.getPropertyStringArrayValue("tasks");
        if (array != null) {
            Iterator<String> iterator = array.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                ChecklistTask task = new ChecklistTask();
                task.setId(id);
                task.setObjectId(mObjectId);
                list.add(task);
            }
        }
        return list;
    }
}
