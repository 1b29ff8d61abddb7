/*
 * Holds a log category and message and renders them as two bracketed fields, for example "[net]
 * [timeout]".
 */
package com.belrazo.binder.model.interactor;

public class ServerLogObject {
    private String category;
    private String message;

    public ServerLogObject(String category, String message) {
        this.category = category;
        this.message = message;
    }

    @Override
    public String toString() {
        return String.format("[%s] [%s]", category, message);
    }
}
