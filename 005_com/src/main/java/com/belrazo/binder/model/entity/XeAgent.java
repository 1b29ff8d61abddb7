/*
 * Presents an agent record as typed getters, each reading one fixed key through the string, int or
 * boolean property accessors it inherits.
 */
package com.belrazo.binder.model.entity;

public class XeAgent extends Entry {
    @Override
    public String getName() {
        return super.getProperty("name");
    }

    public int getOsType() {
        return super.getPropertyIntValue("os_type");
    }

    public boolean isOnline() {
        return super.getPropertyBoolValue("is_online");
    }

    /**
     * The stored key is "has_passcode", not a name matching this getter.
     */
    public boolean isPasswordProtected() {
        return super.getPropertyBoolValue("has_passcode");
    }

    public String getAgentId() {
        return super.getProperty("agent_id");
    }
}
