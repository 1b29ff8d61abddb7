package com.belrazo.binder.board;

/**
 * A contact known only by a name and a label (its email or phone), with no user record behind it.
 */
public class SimpleContact {
    private final String name;

    private final String label;

    public SimpleContact(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
