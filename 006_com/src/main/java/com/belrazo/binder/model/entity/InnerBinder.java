/*
 * A BinderObject subtype that adds only a no-argument constructor.
 */
package com.belrazo.binder.model.entity;

public class InnerBinder extends BinderObject {

    public InnerBinder() {
        super();
    }

}
