/*
 * A concrete EntityBase subclass that only passes its id and name to the parent constructor.
 */
package com.belrazo.binder.model.entity;

public class MockEntityBase extends EntityBase {
    public MockEntityBase(String id, String name) {
        super(id, name);
    }
}
