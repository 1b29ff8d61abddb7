/*
 * A user object that reads its last update time from the inherited long property "updated_time".
 */
package com.belrazo.binder.model.entity;

public class BotUser extends UserObject {
    public BotUser(String id, String name) {
        super(id, name);
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }
}
