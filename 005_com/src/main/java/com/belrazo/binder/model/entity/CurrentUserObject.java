/*
 * Supplies the organization name and ID by reading the org_name and org_id properties through the
 * inherited property lookup.
 */
package com.belrazo.binder.model.entity;

public class CurrentUserObject extends UserObject {
    @Override
    public String getOrgName() {
        return super.getProperty("org_name");
    }

    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }
}
