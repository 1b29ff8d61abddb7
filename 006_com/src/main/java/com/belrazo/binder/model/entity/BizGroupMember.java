/*
 * A user object type whose sequence is always zero.
 */
package com.belrazo.binder.model.entity;

public class BizGroupMember extends UserObject {

    public long getSequence() {
        return 0;
    }
}
