package com.belrazo.binder.ui.activitylog;

import com.google.gson.annotations.SerializedName;

/**
 * Details of a "file scanned" activity log entry, sent as JSON under the keys given in
 * SerializedName.
 */
public class FileScanActivity {
    @SerializedName("file_name")
    private String file_name;
    @SerializedName("url")
    private String url;
    @SerializedName("board_id")
    private String boardId;
    @SerializedName("resource_sequence")
    private long resourceSequence;
    @SerializedName("type")
    private String type;
    @SerializedName("conversation_name")
    private String conversationName;

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setResourceSequence(long resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }
}
