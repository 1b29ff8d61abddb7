package com.belrazo.binder.model.entity;

/**
 * A task of a flow checklist: its name and whether it is done.
 */
public class ChecklistTask extends EntityBase {

    public String getName() {
        return super.getProperty("name");
    }

    public boolean isCompleted() {
        return super.getPropertyBoolValue("is_completed");
    }
}
