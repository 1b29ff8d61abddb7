/*
 * Plain Gson-mapped holder for one signature-created activity log entry. Its fields bind to
 * snake_case JSON keys through @SerializedName, while the Java names and accessors use camelCase.
 */
package com.belrazo.binder.ui.activitylog;

import com.google.gson.annotations.SerializedName;

public class SignatureCreatedActivity {
    @SerializedName("document_name")
    private String documentName;
    @SerializedName("assignees")
    private String assignees;
    @SerializedName("url")
    private String url;
    /**
     * A primitive long, so it reads as 0 when the JSON has no signature_sequence key, where the
     * String fields would stay null.
     */
    @SerializedName("signature_sequence")
    private long signatureSequence;
    @SerializedName("board_id")
    private String boardId;

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getAssignees() {
        return assignees;
    }

    public void setAssignees(String assignees) {
        this.assignees = assignees;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSignatureSequence() {
        return signatureSequence;
    }

    public void setSignatureSequence(long signatureSequence) {
        this.signatureSequence = signatureSequence;
    }

    public String getBoardId() {
        return boardId;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }
}
