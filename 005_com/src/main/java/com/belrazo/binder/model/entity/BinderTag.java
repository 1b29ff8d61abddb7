/*
 * Exposes a tag's key, string value and numeric value from the properties "key", "value" and
 * "int_value".
 */
package com.belrazo.binder.model.entity;

public class BinderTag extends EntityBase {
    public String getName() {
        return getProperty("key");
    }

    public String getValue() {
        return getProperty("value");
    }

    public long getLongValue() {
        return getPropertyLongValue("int_value");
    }
}
