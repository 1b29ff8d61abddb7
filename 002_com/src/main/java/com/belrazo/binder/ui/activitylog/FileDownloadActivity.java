/*
 * Plain data holder for one file-download entry that Gson fills and reads. Each field's
 * @SerializedName sets its snake_case JSON key. Gson works on the fields directly, so accessor
 * names such as getFile_name, isSignature and setSignature do not affect the JSON. A key missing
 * from the input leaves its field at the Java default: 0 for fileSequence, false for isSignature,
 * null for the strings. The setters overwrite a field with no checks.
 */
package com.belrazo.binder.ui.activitylog;

import com.google.gson.annotations.SerializedName;

public class FileDownloadActivity {
    /**
     * This key is read into a long, while resource_sequence below is read into a String, so the
     * two sequence values need conversion before they can be compared.
     */
    @SerializedName("file_sequence")
    private long fileSequence;
    @SerializedName("file_name")
    private String file_name;
    @SerializedName("url")
    private String url;
    @SerializedName("board_id")
    private String boardId;
    @SerializedName("conversation_name")
    private String conversationName;

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFileSequence() {
        return fileSequence;
    }

    public void setFileSequence(long fileSequence) {
        this.fileSequence = fileSequence;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    @SerializedName("type")
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @SerializedName("page_type")
    private String pageType;

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    @SerializedName("is_signature")
    private boolean isSignature;

    public boolean isSignature() {
        return isSignature;
    }

    public void setSignature(boolean signature) {
        isSignature = signature;
    }

    /**
     * Held as text even though file_sequence is numeric; a JSON number here is read into its
     * string form.
     */
    @SerializedName("resource_sequence")
    private String resourceSequence;
    public String getResourceSequence() {
        return resourceSequence;
    }

    public void setResourceSequence(String resourceSequence) {
        this.resourceSequence = resourceSequence;
    }
}
