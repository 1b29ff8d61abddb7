/*
 * Gson-mapped holder for a to-do activity log entry with three string fields. The field and
 * accessor names keep the snake_case JSON keys; any key absent from the JSON leaves its field
 * null.
 */
package com.belrazo.binder.ui.activitylog;

import com.google.gson.annotations.SerializedName;

public class TodoActivity {
    @SerializedName("original_conversation_name")
    private String original_conversation_name;

    @SerializedName("conversation_name")
    private String conversation_name;

    @SerializedName("title")
    private String title;

    public String getOriginal_conversation_name() {
        return original_conversation_name;
    }

    public void setOriginal_conversation_name(String original_conversation_name) {
        this.original_conversation_name = original_conversation_name;
    }

    public String getConversation_name() {
        return conversation_name;
    }

    public void setConversation_name(String conversation_name) {
        this.conversation_name = conversation_name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
